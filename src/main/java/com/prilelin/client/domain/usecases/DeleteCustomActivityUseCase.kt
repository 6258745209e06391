/*
 * Deletes a custom activity through the activities repository; agenda notifications are
 * rescheduled by the worker repository only after the deletion completes, so an error skips the
 * rescheduling.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class DeleteCustomActivityUseCase(private val activitiesRepository: ActivitiesRepository, private val workerRepository: WorkerRepository) : UseCase {

    operator fun invoke(activityId: String): Completable {

        return activitiesRepository.deleteCustomActivity(activityId)
                .doOnComplete { workerRepository.scheduleAgendaNotifications() }

    }

}
