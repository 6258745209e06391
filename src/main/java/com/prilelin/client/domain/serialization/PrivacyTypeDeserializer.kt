/*
 * Maps a privacy value to a PrivacyType in either of two shapes. An object is parsed by a plain
 * Gson into PrivacyEntity and its privacyType is returned. A primitive's string, or null for a
 * null input, is passed to PrivacyType.fromString.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import java.lang.reflect.Type

class PrivacyTypeDeserializer : JsonDeserializer<PrivacyType> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PrivacyType {
        val gson = GsonBuilder().create()

        return if (json?.isJsonObject == true) {
            val entity = gson.fromJson(json.asJsonObject, PrivacyEntity::class.java)
            entity.privacyType
        } else {
            PrivacyType.fromString(json?.asString)
        }
    }
}
