/*
 * Defines email messaging: accounts, templates, threads and single messages, read and importance
 * flags, deletion, tracking events, settings, notifications, muting and unmuting, template merging
 * and composing. Reads emit Singles, and state changes return Completables. Account, default email
 * and default tracking reads supply the values a composed message needs.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.entities.MessageContentEntity
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity
import com.prilelin.client.domain.entities.MessageTemplateEntity
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.MessagesSettingsEntity
import com.prilelin.client.domain.entities.MessagesThreadEntity
import com.prilelin.client.domain.entities.NotificationEntity
import com.prilelin.client.domain.entities.ParticipantEntity

import io.reactivex.Completable
import io.reactivex.Single

interface MessagesRepository {
    fun getMessagesAccounts(): Single<List<MessagesAccountEntity>>
    fun getMessagesTemplates(): Single<List<MessageTemplateEntity>>
    fun getMessagesThread(threadId: String): Single<MessagesThreadEntity>
    /**
     * Importance on a single message uses separate set and remove calls, while threads use
     * changeThreadImportance with a Boolean.
     */
    fun setMessageRead(messageId: String): Completable
    fun setMessageImportant(messageId: String): Completable
    fun removeMessageImportant(messageId: String): Completable
    fun deleteMessage(messageId: String): Completable
    fun deleteThread(threadId: String): Completable
    fun changeThreadImportance(threadId: String, isImportant: Boolean): Completable
    /**
     * Takes a limit and three Boolean flags: includeSingular, includeBulk and onlyMuted.
     */
    fun getEmailTrackingEvents(limit: Int, includeSingular: Boolean, includeBulk: Boolean, onlyMuted: Boolean): Single<List<EmailTrackingEventEntity>>
    /**
     * Looks up events by a tracked id rather than by message id.
     */
    fun getMessageTrackingEvents(trackedId: String): Single<List<EmailTrackingEventEntity>>
    /**
     * Settings are read per user email, but the update takes only the settings object.
     */
    fun getMessagesSettings(userEmail: String): Single<MessagesSettingsEntity>
    fun updateMessagesSettings(settings: MessagesSettingsEntity): Completable
    fun getNotifications(limit: Int, isRead: Boolean): Single<List<NotificationEntity>>
    /**
     * Marks notifications by a field name and value pair, not by a notification id.
     */
    fun markNotificationRead(field: String, fieldValue: String): Completable
    /**
     * unmuteThread takes only the criteria list, while muteThread also takes a period string.
     */
    fun unmuteThread(criteria: List<MessageMuteCriteriaEntity>): Completable
    fun muteThread(
        criteria: List<MessageMuteCriteriaEntity>,
        period: String
    ): Completable

    /**
     * Takes a contact id and message content, and emits new MessageContentEntity rather than
     * changing the given value.
     */
    fun mergeMessagesTemplate(
        contactId: String,
        content: MessageContentEntity
    ): Single<MessageContentEntity>

    /**
     * sender is an account, and cc, bcc and recipients are separate participant lists. The call
     * completes without emitting the created message.
     */
    fun createMessage(subject: String,
        body: String,
        sender: MessagesAccountEntity,
        cc: List<ParticipantEntity>,
        bcc: List<ParticipantEntity>,
        recipients: List<ParticipantEntity>,
        attachments: List<AttachmentEntity>,
        trackingEnabled: Boolean
    ): Completable

    fun getMessage(messageId: String): Single<MessageEntity>
    /**
     * Together with getDefaultTracking, this supplies default values that a caller can use for
     * createMessage.
     */
    fun getDefaultEmail(): Single<String>
    fun getDefaultTracking(): Single<Boolean>
}
