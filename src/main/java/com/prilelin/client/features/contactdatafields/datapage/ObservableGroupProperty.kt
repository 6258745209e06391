/*
 * Holds a constraint layout Group as a delegated property that can be reassigned at any time.
 */
package com.prilelin.client.features.contactdatafields.datapage

import androidx.constraintlayout.widget.Group
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private class ObservableGroupProperty : ReadWriteProperty<Any?, Group> {

    private var value: Group? = null

    /**
     * Reading before any assignment throws IllegalStateException naming the property.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Group =
        checkNotNull(value) { "Property ${property.name} should be initialized before get." }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
        this.value = value
    }
}
