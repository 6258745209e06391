/*
 * Forwards an event's meeting URL and notes to the events repository and returns its Single of the
 * updated event, adding nothing of its own.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.repositories.EventsRepository

import io.reactivex.Single

class UpdateMeetingDataUseCase(
    private val repository: EventsRepository
) : UseCase {

    /**
     * Null URL or notes are passed through as null.
     */
    operator fun invoke(eventId: String, meetingUrl: String?, meetingNotes: String?): Single<EventEntity> =
        repository.updateMeetingData(eventId, meetingUrl, meetingNotes)
}
