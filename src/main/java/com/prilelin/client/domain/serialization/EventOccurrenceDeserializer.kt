package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.EventDateTimeEntity
import com.prilelin.client.domain.entities.EventFullDateEntity
import com.prilelin.client.domain.entities.EventOccurrenceEntity
import java.lang.reflect.Type

/**
 * An occurrence may carry a date-time or a full date. Both shapes are parsed from the same object.
 */
class EventOccurrenceDeserializer : JsonDeserializer<EventOccurrenceEntity> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): EventOccurrenceEntity {
        var eventDateTime: EventDateTimeEntity? = null
        var eventFullDateEntity: EventFullDateEntity? = null

        val gson = GsonBuilder().create()

        if (json?.isJsonObject == true) {
            try {
                // The date-time is parsed on its own, so an exception there leaves only it
                // null.
                eventDateTime = gson.fromJson(json.asJsonObject, EventDateTimeEntity::class.java)
            } catch (e: Exception) {
                // The entity whose parse fails stays null
            }
            try {
                eventFullDateEntity = gson.fromJson(json.asJsonObject, EventFullDateEntity::class.java)
            } catch (e: Exception) {
                // The entity whose parse fails stays null
            }
        }

        // Null or non-object input returns both parts null.
        return EventOccurrenceEntity(eventDateTime, eventFullDateEntity)
    }
}
