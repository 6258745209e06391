/*
 * Builds a ProceedingDetailsEntity from one proceeding JSON object by parsing that same object,
 * with a plain Gson, as each of nine candidate kinds. Every parse that succeeds is kept. Gson
 * fills matching fields and ignores unknown ones, so more than one slot can be non-null for the
 * same input. A null or non-object input returns an entity with all nine slots null.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.ContactAttachmentEntity
import com.prilelin.client.domain.entities.ContactMessageEntity
import com.prilelin.client.domain.entities.DealAttachmentEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.ProceedingDetailsEntity
import com.prilelin.client.domain.entities.ThreadEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformResponseActivityEntity
import java.lang.reflect.Type

class ProceedingDetailsDeserializer : JsonDeserializer<ProceedingDetailsEntity> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ProceedingDetailsEntity {
        // Every slot starts null and is set only by a successful parse below.
        var activity: ActivityEntity? = null
        var note: NoteEntity? = null
        var contactMessage: ContactMessageEntity? = null
        var contactAttachment: ContactAttachmentEntity? = null
        var dealAttachment: DealAttachmentEntity? = null
        var thread: ThreadEntity? = null
        var user: UserEntity? = null
        var changeLog: ChangeLogEntity? = null
        var webform: WebformResponseActivityEntity? = null

        // A default Gson has none of the app's registered adapters, so only Gson's built-in
        // adapters apply to the nested parses.
        val gson = GsonBuilder().create()

        // Only objects are parsed. Arrays, primitives and null fall through to the all-null
        // result.
        if (json?.isJsonObject == true) {
            try {
                // Each kind is parsed on its own. For example, if ThreadEntity throws, thread
                // stays null while every other kind is still kept.
                activity = runCatching { gson.fromJson(json.asJsonObject, ActivityEntity::class.java) }.getOrNull()
                note = runCatching { gson.fromJson(json.asJsonObject, NoteEntity::class.java) }.getOrNull()
                contactMessage = runCatching { gson.fromJson(json.asJsonObject, ContactMessageEntity::class.java) }.getOrNull()
                contactAttachment = runCatching { gson.fromJson(json.asJsonObject, ContactAttachmentEntity::class.java) }.getOrNull()
                dealAttachment = runCatching { gson.fromJson(json.asJsonObject, DealAttachmentEntity::class.java) }.getOrNull()
                thread = runCatching { gson.fromJson(json.asJsonObject, ThreadEntity::class.java) }.getOrNull()
                user = runCatching { gson.fromJson(json.asJsonObject, UserEntity::class.java) }.getOrNull()
                changeLog = runCatching { gson.fromJson(json.asJsonObject, ChangeLogEntity::class.java) }.getOrNull()
                webform = runCatching { gson.fromJson(json.asJsonObject, WebformResponseActivityEntity::class.java) }.getOrNull()
            } catch (e: Exception) {
                // Slots not yet set stay null
            }
        }

        // Arguments are passed by position in the constructor's order. Each has a distinct type,
        // so putting two in the wrong order would fail to compile.
        return ProceedingDetailsEntity(
            activity,
            note,
            contactMessage,
            contactAttachment,
            dealAttachment,
            thread,
            user,
            changeLog,
            webform
        )
    }
}
