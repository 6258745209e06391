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

/**
 * A proceeding may be any of nine kinds. The same object is parsed as each kind, and
 * ProceedingDetailsEntity gets one slot per kind.
 */
class ProceedingDetailsDeserializer : JsonDeserializer<ProceedingDetailsEntity> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ProceedingDetailsEntity {
        var activity: ActivityEntity? = null
        var note: NoteEntity? = null
        var contactMessage: ContactMessageEntity? = null
        var contactAttachment: ContactAttachmentEntity? = null
        var dealAttachment: DealAttachmentEntity? = null
        var thread: ThreadEntity? = null
        var user: UserEntity? = null
        var changeLog: ChangeLogEntity? = null
        var webform: WebformResponseActivityEntity? = null

        // A plain Gson with no custom adapters, so nested types use only default reflection.
        val gson = GsonBuilder().create()

        // Null or non-object input leaves all nine slots null.
        if (json?.isJsonObject == true) {
            try {
                // Order matters. For example, if ThreadEntity throws, activity through
                // dealAttachment are kept, while thread, user, changeLog and webform stay null.
                activity = gson.fromJson(json.asJsonObject, ActivityEntity::class.java)
                note = gson.fromJson(json.asJsonObject, NoteEntity::class.java)
                contactMessage = gson.fromJson(json.asJsonObject, ContactMessageEntity::class.java)
                contactAttachment = gson.fromJson(json.asJsonObject, ContactAttachmentEntity::class.java)
                dealAttachment = gson.fromJson(json.asJsonObject, DealAttachmentEntity::class.java)
                thread = gson.fromJson(json.asJsonObject, ThreadEntity::class.java)
                user = gson.fromJson(json.asJsonObject, UserEntity::class.java)
                changeLog = gson.fromJson(json.asJsonObject, ChangeLogEntity::class.java)
                webform = gson.fromJson(json.asJsonObject, WebformResponseActivityEntity::class.java)
            } catch (e: Exception) {
                // Entities from the first failing parse onward stay null
            }
        }

        // The arguments are positional, so their order must match the ProceedingDetailsEntity
        // constructor.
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
