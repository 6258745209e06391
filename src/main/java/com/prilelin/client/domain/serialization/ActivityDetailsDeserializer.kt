/*
 * Builds an ActivityDetailsEntity from one JSON object by reading that same object as each of six
 * activity kinds in turn with a plain Gson. Each kind that parses is kept and the rest stay null.
 * Gson fills whatever fields match, so several kinds can be non-null for one input. A null or
 * non-object input gives an entity with all six kinds null.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.prilelin.client.domain.entities.ActivityDetailsEntity
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.TaskEntity
import java.lang.reflect.Type

class ActivityDetailsDeserializer : JsonDeserializer<ActivityDetailsEntity> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ActivityDetailsEntity {
        var event: EventEntity? = null
        var task: TaskEntity? = null
        var call: CallEntity? = null
        var deal: DealEntity? = null
        var newDeal: NewDealEntity? = null
        var note: NoteEntity? = null

        // A default Gson has none of the adapters registered elsewhere, so only Gson's built-in
        // adapters apply to the nested parses.
        val gson = GsonBuilder().create()

        if (json?.isJsonObject == true) {
            try {
                // Each kind is parsed on its own; a kind whose parse throws stays null.
                event = parseOrNull(gson, json.asJsonObject, EventEntity::class.java)
                task = parseOrNull(gson, json.asJsonObject, TaskEntity::class.java)
                call = parseOrNull(gson, json.asJsonObject, CallEntity::class.java)
                deal = parseOrNull(gson, json.asJsonObject, DealEntity::class.java)
                newDeal = parseOrNull(gson, json.asJsonObject, NewDealEntity::class.java)
                note = parseOrNull(gson, json.asJsonObject, NoteEntity::class.java)
            } catch (e: Exception) {
                // Kinds not yet parsed at this point stay null
            }
        }

        return ActivityDetailsEntity(event, task, call, deal, newDeal, note)
    }

    /**
     * Returns null instead of throwing when Gson rejects the object for this type, for example a
     * JsonSyntaxException from a field of the wrong shape.
     */
    private fun <T> parseOrNull(gson: Gson, json: JsonObject, type: Class<T>): T? =
        try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
}
