/*
 * Defers scheduling agenda notifications until the Completable is subscribed.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class ScheduleAgendaNotificationsUseCase(
    private val repository: WorkerRepository
) : UseCase {
    operator fun invoke(): Completable {
        return Completable.create { emitter ->
            repository.scheduleAgendaNotifications()

            // Completes only while the subscriber is still there; an exception from scheduling
            // becomes an error instead.
            emitter.takeUnless { it.isDisposed }
                ?.onComplete()
        }
    }
}
