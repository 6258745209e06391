/*
 * Fetches email tracking events, forwarding the limit, the singular and bulk inclusion flags and
 * the muted-only flag to the repository in the same order.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Single

class GetEmailTrackingEventsUseCase(private val repository: MessagesRepository): UseCase {

    operator fun invoke(limit: Int, includeSingular: Boolean, includeBulk: Boolean, onlyMuted: Boolean): Single<List<EmailTrackingEventEntity>> {
        return repository.getEmailTrackingEvents(limit, includeSingular, includeBulk, onlyMuted)
    }

}
