/*
 * Deletes an event through the events repository and, only when that Completable completes, has
 * the worker repository reschedule agenda notifications; an error skips the rescheduling.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class DeleteEventUseCase(private val eventsRepository: EventsRepository, private val workerRepository: WorkerRepository) : UseCase {

    operator fun invoke(eventId: String): Completable {

        return eventsRepository.deleteEvent(eventId)
                .doOnComplete { workerRepository.scheduleAgendaNotifications() }

    }

}
