/*
 * Deletes a task through the tasks repository and, only after that deletion completes, has the
 * worker repository reschedule agenda notifications; an error skips the rescheduling.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.TasksRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class DeleteTaskUseCase(private val tasksRepository: TasksRepository, private val workerRepository: WorkerRepository) : UseCase {

    operator fun invoke(taskId: String): Completable {

        return tasksRepository.deleteTask(taskId)
                .doOnComplete { workerRepository.scheduleAgendaNotifications() }

    }

}
