/*
 * Reads a JSON array of contact tab members into a list. Each element's "type" string decides
 * whether a plain Gson parses it as a group or as a field, and the result is wrapped in a
 * ContactTabMemberEntity with only that slot set. Unknown types still add an empty entity, so the
 * output keeps one entry per input element, in input order.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.ContactTabMemberEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DataFieldsGroupMemberEntity
import java.lang.reflect.Type

class ContactTabMemberDeserializer : JsonDeserializer<List<ContactTabMemberEntity>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): MutableList<ContactTabMemberEntity> {
        val gson = GsonBuilder().create()
        val list = mutableListOf<ContactTabMemberEntity>()

        // A null input returns an empty list. Gson's asJsonArray throws for a non-array input, and
        // each element must be an object with a string "type".
        if(json?.asJsonArray?.isJsonArray == true) {
            json.asJsonArray?.forEach { jsonElement ->
                when (jsonElement.asJsonObject["type"].asString) {
                    "group" -> list.add(
                        ContactTabMemberEntity(
                            group = gson.fromJson(jsonElement, DataFieldsGroupMemberEntity::class.java)
                        )
                    )
                    "field" -> list.add(
                        ContactTabMemberEntity(
                            field = gson.fromJson(jsonElement, DataFieldMemberEntity::class.java)
                        )
                    )
                    else -> list.add(ContactTabMemberEntity())
                }
            }
        }

        return list
    }
}
