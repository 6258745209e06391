/*
 * Reads a JSON array into a list of RelatedContactEntity with a plain Gson. The array is converted
 * in one call, so the result is either every element or, when any element fails or the input is
 * null or not an array, an empty list.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.RelatedContactEntity
import java.lang.reflect.Type

class RelatedContactsDeserializer : JsonDeserializer<List<RelatedContactEntity>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<RelatedContactEntity> {
        val list = mutableListOf<RelatedContactEntity>()

        val gson = GsonBuilder().create()

        if(json?.isJsonArray == true && json.asJsonArray?.isJsonArray == true) {
            list.addAll(try {
                gson.fromJson(json.asJsonArray, Array<RelatedContactEntity>::class.java).toList()
            } catch (e: Exception) {
                listOf()
            })
        }

        return list
    }
}
