/*
 * Reads a field value as a string. A JSON object is kept as its compact JSON text, a primitive
 * becomes its string value, and a null input gives an empty string.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FieldValueDeserializer : JsonDeserializer<String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String {
        val str = if (json?.isJsonObject == true) {
            json.toString()
        } else {
            json?.asString.orEmpty()
        }

        return str
    }
}
