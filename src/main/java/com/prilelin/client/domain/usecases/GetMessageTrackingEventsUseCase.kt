/*
 * Fetches the tracking events of one tracked message by passing its trackedId straight to
 * MessagesRepository.getMessageTrackingEvents.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Single

class GetMessageTrackingEventsUseCase constructor(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(trackedId: String): Single<List<EmailTrackingEventEntity>> =
        repository.getMessageTrackingEvents(trackedId)
}
