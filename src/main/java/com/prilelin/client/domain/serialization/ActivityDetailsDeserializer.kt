package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.ActivityDetailsEntity
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.TaskEntity
import java.lang.reflect.Type

/**
 * Builds one ActivityDetailsEntity by parsing the same JSON object once for each activity kind,
 * giving one slot per kind.
 */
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

        // A plain Gson with no custom adapters, so the nested parses below use only default
        // reflection.
        val gson = GsonBuilder().create()

        // Null or non-object input returns an entity with all six slots null.
        if (json?.isJsonObject == true) {
            try {
                // Order matters: a kind earlier in this sequence is kept when a later parse
                // throws.
                event = gson.fromJson(json.asJsonObject, EventEntity::class.java)
                task = gson.fromJson(json.asJsonObject, TaskEntity::class.java)
                call = gson.fromJson(json.asJsonObject, CallEntity::class.java)
                deal = gson.fromJson(json.asJsonObject, DealEntity::class.java)
                newDeal = gson.fromJson(json.asJsonObject, NewDealEntity::class.java)
                note = gson.fromJson(json.asJsonObject, NoteEntity::class.java)
            } catch (e: Exception) {
                // Entities from the first failing parse onward stay null
            }
        }

        return ActivityDetailsEntity(event, task, call, deal, newDeal, note)
    }
}
