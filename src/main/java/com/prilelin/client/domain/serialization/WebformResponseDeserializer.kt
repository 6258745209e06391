/*
 * Flattens a webform response value into one display string. Array items are joined with ", ", so
 * ["a","b"] gives "a, b".
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class WebformResponseDeserializer : JsonDeserializer<String> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String {
        val items = arrayListOf<String>()
        val gson = GsonBuilder().create()

        when {
            json?.isJsonArray == true -> {
                items += try {
                    // If the array cannot be read as strings, the catch leaves items empty and the
                    // result is "".
                    gson.fromJson(json.asJsonArray, Array<String>::class.java).toList()
                } catch (e: Exception) {
                    emptyList()
                }
            }
            // A primitive contributes its string form, and an object contributes its JSON text. A
            // null input falls through both branches and gives "".
            json != null -> {
                (if (json.isJsonPrimitive) json.asString else json.toString())?.let {
                    items.add(it)
                }
            }
        }

        return items.joinToString(", ")
    }
}
