/*
 * Implements MessagesRepository mostly by forwarding calls to NimbleWebApi, turning domain
 * entities into request objects on the way out and, for list endpoints, mapping the response down
 * to the one field callers need. Two settings, default tracking and default email, live in
 * SharedPreferences under "key_default_tracking" and "key_default_email". getDefaultTracking,
 * getDefaultEmail and getMessagesSettings read them, and updateMessagesSettings writes them, so a
 * later read returns what was last written. Gson is used only by unmuteThread, which passes its
 * request to the backend as a JSON string.
 */
package com.prilelin.client.data.repositories

import android.content.SharedPreferences
import com.google.gson.Gson
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.CreateMessageRequest
import com.prilelin.client.data.entities.requests.MergeMessagesTemplateRequest
import com.prilelin.client.data.entities.requests.MessageRequest
import com.prilelin.client.data.entities.requests.MuteThreadRequest
import com.prilelin.client.data.entities.requests.ParticipantRequest
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.MessageContentEntity
import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.MessagesSettingsEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Completable
import io.reactivex.Single

class RemoteMessagesRepository(
        private val backend: NimbleWebApi,
        private val sharedPrefs: SharedPreferences,
        private val gson: Gson
) : MessagesRepository {

    override fun getMessagesAccounts() =
            backend.getMessagesAccounts().map { it.accounts }

    /**
     * The sender becomes a ParticipantRequest from its identifier, while cc, bcc and recipients
     * use each participant's externalId. Each list keeps its order and length, so two recipients
     * give two "to" entries. Attachments and the tracking flag are passed through unchanged inside
     * the wrapping CreateMessageRequest.
     */
    override fun createMessage(subject: String, body: String, sender: MessagesAccountEntity, cc: List<ParticipantEntity>, bcc: List<ParticipantEntity>, recipients: List<ParticipantEntity>, attachments: List<AttachmentEntity>, trackingEnabled: Boolean): Completable {
        val from = ParticipantRequest(sender.name, sender.identifier, sender.avatarUrl)
        val ccParticipants = cc.map { ParticipantRequest(it.name, it.externalId, it.avatarUrl) }
        val bccAddresses = bcc.map { ParticipantRequest(it.name, it.externalId, it.avatarUrl) }
        val toParticipants = recipients.map { ParticipantRequest(it.name, it.externalId, it.avatarUrl) }
        val message = MessageRequest(subject, body, from, ccParticipants, bccAddresses, toParticipants, attachments, trackingEnabled)
        return backend.createMessage(CreateMessageRequest(message))
    }

    override fun getMessagesThread(threadId: String) =
            backend.getMessagesThread(threadId)

    override fun getMessage(messageId: String) =
            backend.getMessage(messageId)

    override fun setMessageImportant(messageId: String) =
            backend.setMessageImportant(messageId)

    override fun removeMessageImportant(messageId: String) =
            backend.removeMessageImportant(messageId)

    override fun setMessageRead(messageId: String) =
            backend.setMessageRead(messageId)

    /**
     * The flag is turned into the backend's action string: true sends "set_star" and false sends
     * "unset_star".
     */
    override fun changeThreadImportance(threadId: String, isImportant: Boolean): Completable =
            backend.changeThreadImportance(threadId, action = if (isImportant) ACTION_SET_STAR else ACTION_UNSET_STAR)

    override fun deleteThread(threadId: String) =
            backend.deleteThread(threadId)

    override fun deleteMessage(messageId: String) =
            backend.deleteMessage(messageId)

    override fun getMessagesTemplates() =
            backend.getMessagesTemplates().map { it.templates }

    override fun mergeMessagesTemplate(contactId: String, content: MessageContentEntity) =
            backend.mergeMessagesTemplate(MergeMessagesTemplateRequest(contactId, content))

    /**
     * The value is emitted only if the subscriber has not already disposed. When the key was never
     * stored, tracking counts as enabled.
     */
    override fun getDefaultTracking(): Single<Boolean> {
        return Single.create { e ->
            if (!e.isDisposed) {
                val isDefaultTracking = sharedPrefs.getBoolean("key_default_tracking", true)
                e.onSuccess(isDefaultTracking)
            }
        }
    }

    /**
     * A missing key yields an empty string, not null. getMessagesSettings instead falls back to
     * the user's email.
     */
    override fun getDefaultEmail(): Single<String> {
        return Single.create { e ->
            if (!e.isDisposed) {
                val email = sharedPrefs.getString("key_default_email", null) ?: ""
                e.onSuccess(email)
            }
        }
    }

    override fun getEmailTrackingEvents(limit: Int, includeSingular: Boolean, includeBulk: Boolean, onlyMuted: Boolean) =
            backend.getEmailTrackingEvents(limit, includeSingular, includeBulk, onlyMuted).map { it.events }

    /**
     * The response is unwrapped through report and eventFlow, so only the events list reaches the
     * caller.
     */
    override fun getMessageTrackingEvents(trackedId: String) =
            backend.getMessageTrackingEvents(trackedId).map { it.report.eventFlow.events }

    override fun getNotifications(limit: Int, isRead: Boolean) =
            backend.getNotifications(limit, isRead).map { it.notifications }

    override fun markNotificationRead(field: String, fieldValue: String): Completable {
        return backend.markNotificationRead(field, fieldValue)
    }

    /**
     * The criteria list is wrapped again with listOf, so the request carries a list holding this
     * single list, together with the period.
     */
    override fun muteThread(criteria: List<MessageMuteCriteriaEntity>, period: String) =
            backend.muteThread(MuteThreadRequest(listOf(criteria), period))

    /**
     * Unlike muteThread, the request is built without a period and is serialized with gson, so the
     * backend receives a JSON string rather than the request object.
     */
    override fun unmuteThread(criteria: List<MessageMuteCriteriaEntity>): Completable {
        return backend.unmuteThread(gson.toJson(MuteThreadRequest(listOf(criteria))))
    }

    /**
     * Both preferences are read before the disposal check. Tracking defaults to true, and the
     * default email falls back to userEmail when none was saved.
     */
    override fun getMessagesSettings(userEmail: String): Single<MessagesSettingsEntity> {
        return Single.create { e ->
            val settings = MessagesSettingsEntity(
                    defaultEmailTracking = sharedPrefs.getBoolean("key_default_tracking", true),
                    defaultEmail = sharedPrefs.getString("key_default_email", null) ?: userEmail
            )
            if (!e.isDisposed) {
                e.onSuccess(settings)
            }
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Completion is signalled right after, so reads made after this completes already see the new
     * values.
     */
    override fun updateMessagesSettings(settings: MessagesSettingsEntity): Completable {
        return Completable.create { e ->
            sharedPrefs.edit()
                    .putBoolean("key_default_tracking", settings.defaultEmailTracking)
                    .putString("key_default_email", settings.defaultEmail)
                    .apply()
            if (!e.isDisposed) {
                e.onComplete()
            }
        }
    }

    /**
     * These are the action values sent by changeThreadImportance.
     */
    private companion object {
        const val ACTION_UNSET_STAR = "unset_star"
        const val ACTION_SET_STAR = "set_star"
    }
}
