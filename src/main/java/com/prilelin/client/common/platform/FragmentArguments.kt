package com.prilelin.client.common.platform

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Fragment property kept in the Fragment's arguments under the property's name, so it is set
 * in newInstance and survives the Fragment being recreated. Reads null until it is set.
 */
fun <T> argument(): ReadWriteProperty<Fragment, T?> =
    object : ReadWriteProperty<Fragment, T?> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun getValue(thisRef: Fragment, property: KProperty<*>): T? =
            thisRef.arguments?.get(property.name) as T?

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T?) {
            thisRef.requireArgumentsBundle().putValue(property.name, value)
        }
    }

/**
 * Like [argument], for a property that newInstance always sets: reading it before then throws.
 */
fun <T : Any> argumentNotNull(): ReadWriteProperty<Fragment, T> =
    object : ReadWriteProperty<Fragment, T> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
            thisRef.arguments?.get(property.name) as T?
                ?: throw IllegalStateException("Argument ${property.name} should be set before get.")

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            thisRef.requireArgumentsBundle().putValue(property.name, value)
        }
    }

private fun Fragment.requireArgumentsBundle(): Bundle =
    arguments ?: Bundle().also { arguments = it }

@Suppress("UNCHECKED_CAST")
private fun Bundle.putValue(key: String, value: Any?) {
    when (value) {
        null -> putString(key, null)
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Boolean -> putBoolean(key, value)
        is Parcelable -> putParcelable(key, value)
        // Lists of entities go in as Parcelable lists, anything else (strings, pairs) as a
        // Serializable ArrayList.
        is List<*> -> if (value.all { it is Parcelable }) {
            putParcelableArrayList(key, ArrayList(value as List<Parcelable>))
        } else {
            putSerializable(key, ArrayList(value))
        }
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalArgumentException("Argument $key of type ${value.javaClass.name} can't be kept in a Bundle.")
    }
}
