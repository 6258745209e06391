/*
 * Property delegate holding a non-null View that must be assigned before it is read; reading it
 * earlier throws IllegalStateException naming the property.
 */
package com.prilelin.client.features.addmessage

import android.view.View
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ViewDidSetDelegate<T : View> : ReadWriteProperty<Any?, T> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
