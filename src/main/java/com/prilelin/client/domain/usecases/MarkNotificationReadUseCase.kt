/*
 * Marks a notification read by choosing one identifier from the tracking events and sending it,
 * with its field name, to the messages repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class MarkNotificationReadUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(trackingEvents: List<EmailTrackingEventEntity>): Completable {
        // Each id comes from the first event that has one, so the three values may come from
        // different events.
        val threadId = trackingEvents.firstOrNull { !it.threadId.isNullOrEmpty() }?.threadId
        val messageId = trackingEvents.firstOrNull { !it.messageId.isNullOrEmpty() }?.messageId
        val trackingId = trackingEvents.firstOrNull { it.trackedId.isNotEmpty() }?.trackedId
        // Thread id takes precedence over message id, which takes precedence over tracking id
        val (field: String, value: String) = when {
            !threadId.isNullOrEmpty() -> FIELD_THREAD_ID to threadId
            !messageId.isNullOrEmpty() -> FIELD_MESSAGE_ID to messageId
            else -> FIELD_TRACKING_ID to (trackingId.orEmpty())
        }
        // With an empty list, or no event holding any id, this still runs and sends the tracking
        // field with an empty value.
        return repository.markNotificationRead(field, value)
    }

    private companion object {
        const val FIELD_THREAD_ID = "thread_id"
        const val FIELD_MESSAGE_ID = "message_id"
        const val FIELD_TRACKING_ID = "tracking_id"
    }
}
