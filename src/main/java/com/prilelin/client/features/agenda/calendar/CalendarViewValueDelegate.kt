/*
 * Holds a CalendarLayout behind a delegated property, which must be assigned before it is read.
 */
package com.prilelin.client.features.agenda.calendar

import com.haibin.calendarview.CalendarLayout

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CalendarViewValueDelegate : ReadWriteProperty<Any?, CalendarLayout> {
    /**
     * Stays null until the first assignment.
     */
    private var value: CalendarLayout? = null
    override fun getValue(thisRef: Any?, property: KProperty<*>): CalendarLayout {
        // Reading before any assignment throws IllegalStateException naming the property. After
        // that, the last assigned layout is returned.
        return value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: CalendarLayout) {
        this.value = value
    }
}
