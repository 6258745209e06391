/*
 * Reads an email value that may arrive either as a JSON array of strings or as a single primitive,
 * and returns it as a list of strings.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class EmailDeserializer : JsonDeserializer<List<String>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<String> {
        val list = mutableListOf<String>()

        val gson = GsonBuilder().create()

        if(json?.isJsonArray == true) {
            if (json.asJsonArray?.isJsonArray == true) {
                list.addAll(try {
                    // If any element fails to convert, the whole array yields an empty list rather
                    // than a partial one.
                    gson.fromJson(json.asJsonArray, Array<String>::class.java).toList()
                } catch (e: Exception) {
                    listOf()
                })

            } else {
                json.asString?.let { list.add(it) }
            }
        } else {
            // A single string such as "x" becomes a one-element list, and a null input gives an
            // empty list.
            json?.asString?.let { list.add(it) }
        }

        return list
    }
}
