/*
 * Converts a JSON array of workflow tab members into WorkflowTabMemberEntity values, choosing the
 * parse target from each element's "type" string. A "field" element fills only the field slot, and
 * a "group" element fills only the group slot. Any other type yields an empty entity, so the
 * output keeps one entry per input element, in input order.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DataFieldsGroupMemberEntity
import com.prilelin.client.domain.entities.WorkflowTabMemberEntity

import java.lang.reflect.Type

class WorkflowTabMemberDeserializer : JsonDeserializer<List<WorkflowTabMemberEntity>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<WorkflowTabMemberEntity> {
        val gson = GsonBuilder().create()
        val items = arrayListOf<WorkflowTabMemberEntity>()

        // A null or non-array input returns an empty list. The default Gson parses each whole
        // element, including its type key, without adapters from the calling context.
        if (json?.isJsonArray == true) {
            // Each member is parsed according to its "type" discriminator
            json.asJsonArray?.forEach { element ->
                items.add(
                    when (element.asJsonObject.get("type").asString) {
                        "field" -> WorkflowTabMemberEntity(
                            field = gson.fromJson(
                                element,
                                DataFieldMemberEntity::class.java
                            )
                        )
                        "group" -> WorkflowTabMemberEntity(
                            group = gson.fromJson(
                                element,
                                DataFieldsGroupMemberEntity::class.java
                            )
                        )
                        else -> WorkflowTabMemberEntity()
                    }
                )
            }
        }

        return items
    }
}
