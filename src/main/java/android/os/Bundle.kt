/*
 * Writes a value of any supported type into a Bundle under a key, choosing the matching typed put
 * call from the value's runtime type.
 */
package android.os

import java.io.Serializable

inline fun <reified T> Bundle.put(key: String, value: T) {
    // Branch order matters: String comes before CharSequence and Bundle before Parcelable, so each
    // value gets the most specific put. A null value or any unsupported type falls through to
    // IllegalStateException.
    when (value) {
        is Boolean -> putBoolean(key, value)
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Short -> putShort(key, value)
        is Long -> putLong(key, value)
        is Byte -> putByte(key, value)
        is ByteArray -> putByteArray(key, value)
        is Char -> putChar(key, value)
        is CharArray -> putCharArray(key, value)
        is CharSequence -> putCharSequence(key, value)
        is Float -> putFloat(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalStateException("Type of property $key is not supported")
    }
}
