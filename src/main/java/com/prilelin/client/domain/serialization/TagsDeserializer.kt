/*
 * Turns a JSON array of tags into a list of TagEntity, accepting either tag objects or bare name
 * strings. A null or non-array input gives an empty list.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.TagEntity

import java.lang.reflect.Type

class TagsDeserializer : JsonDeserializer<List<TagEntity>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<TagEntity> {
        val items = arrayListOf<TagEntity>()
        // A fresh default Gson reads the elements, so adapters registered on the calling Gson do
        // not apply to them.
        val gson = GsonBuilder().create()

        if (json != null && json.isJsonArray && json.asJsonArray.isJsonArray) {
            // When the elements are strings, object parsing throws and the catch wraps each name.
            // For example, ["vip","new"] becomes two TagEntity values with those names. A failure
            // in the fallback is not caught.
            items += try {
                gson.fromJson(json.asJsonArray, Array<TagEntity>::class.java).toList()
            } catch (e: Exception) {
                // Tags may also arrive as plain names
                gson.fromJson(json.asJsonArray, Array<String>::class.java)
                    .toList()
                    .map { TagEntity(name = it) }
            }
        }

        return items
    }
}
