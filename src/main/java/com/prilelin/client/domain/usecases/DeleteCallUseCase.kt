/*
 * Deletes a call through the calls repository and, only once that deletion completes, has the
 * worker repository reschedule agenda notifications; a failed delete skips the rescheduling.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class DeleteCallUseCase(private val callsRepository: CallsRepository, private val workerRepository: WorkerRepository) : UseCase {

    operator fun invoke(callId: String): Completable {

        return callsRepository.deleteCall(callId)
                .doOnComplete { workerRepository.scheduleAgendaNotifications() }

    }

}
