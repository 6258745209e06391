package com.prilelin.client.common.platform

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holds a non-null value and runs [onSet] on it each time the value is assigned, not only the
 * first time. The block gets the value both as receiver and as its parameter, so it may be written
 * `{ view -> ... }` or with the value as `this`. Reading before the first assignment throws.
 */
inline fun <T : Any> didSet(crossinline onSet: T.(T) -> Unit = {}): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            value.onSet(value)
        }
    }
