/*
 * Reads a JSON array of new-deal pipeline tab members. Each element's "type" string chooses
 * between a group and a field, parsed with a plain Gson, and any other type adds an empty entity
 * so the list stays one-to-one with the input. A parsed group is changed in place before it is
 * wrapped, so its nested field objects are no longer exactly what Gson produced.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.NewDealPipelineFieldMemberEntity
import com.prilelin.client.domain.entities.NewDealPipelineGroupEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabMemberEntity
import java.lang.reflect.Type

class NewDealPipelineTabMemberDeserializer : JsonDeserializer<List<NewDealPipelineTabMemberEntity>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): MutableList<NewDealPipelineTabMemberEntity> {
        val gson = GsonBuilder().create()
        val list = mutableListOf<NewDealPipelineTabMemberEntity>()

        // A null input returns an empty list. asJsonArray throws for a non-array input, and so
        // does any element that is not an object or lacks a "type" string.
        if(json?.asJsonArray?.isJsonArray == true) {
            json.asJsonArray?.forEach { jsonElement ->
                when (jsonElement.asJsonObject["type"].asString) {
                    "group" -> list.add(
                        NewDealPipelineTabMemberEntity(
                            group = gson.fromJson(jsonElement, NewDealPipelineGroupEntity::class.java)
                                // Each field of a group carries the group's id, name and logo, which the
                                // deal editors' add-field and the group rows read from the field.
                                .also { group -> group.fields?.forEach { it.field?.apply { groupId = group.groupId; groupName = group.groupName; groupLogoId = group.logoId } } }
                        )
                    )
                    "field" -> list.add(
                        NewDealPipelineTabMemberEntity(
                            field = gson.fromJson(jsonElement, NewDealPipelineFieldMemberEntity::class.java)
                        )
                    )
                    else -> list.add(NewDealPipelineTabMemberEntity())
                }
            }
        }

        return list
    }
}
