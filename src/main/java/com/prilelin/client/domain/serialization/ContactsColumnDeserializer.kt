/*
 * Reads a JSON array of contact columns into a list with one ContactsColumnEntity per element, in
 * input order. Each entity holds either a group or a field parsed by a plain Gson. Unlike the
 * tab-member deserializers, the kind is decided by the group_id key rather than by a type string.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.ContactsColumnEntity
import com.prilelin.client.domain.entities.ContactsColumnFieldEntity
import com.prilelin.client.domain.entities.ContactsColumnGroupEntity
import java.lang.reflect.Type

class ContactsColumnDeserializer : JsonDeserializer<List<ContactsColumnEntity>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): MutableList<ContactsColumnEntity> {
        val gson = GsonBuilder().create()
        val list = mutableListOf<ContactsColumnEntity>()

        if(json?.asJsonArray?.isJsonArray == true) {
            json.asJsonArray?.forEach { jsonElement ->
                val isGroup = jsonElement.asJsonObject["group_id"]?.takeUnless { it.isJsonNull }?.asString.run {
                    !isNullOrEmpty()
                }
                if(isGroup) {
                    list.add(
                        ContactsColumnEntity(
                            group = gson.fromJson(jsonElement, ContactsColumnGroupEntity::class.java),
                        )
                    )
                } else {
                    list.add(
                        ContactsColumnEntity(
                            field = gson.fromJson(jsonElement, ContactsColumnFieldEntity::class.java),
                        )
                    )
                }
            }
        }

        return list
    }
}
