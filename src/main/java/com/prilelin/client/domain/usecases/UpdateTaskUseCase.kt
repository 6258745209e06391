/*
 * Saves an edited task through the tasks repository and, once the update succeeds, asks the worker
 * repository to reschedule agenda notifications before the updated task reaches subscribers. A
 * failed update skips the rescheduling and passes the error on.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.TasksRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Single

class UpdateTaskUseCase(
    private val tasksRepository: TasksRepository,
    private val workerRepository: WorkerRepository
) : UseCase {
    /**
     * Arguments are passed by position, in a different order from this signature: completedTime
     * moves after tags, just before dueDate, so any change to updateTask's parameters must be
     * matched here. notes and completedTime default to null, and the completed flag and
     * completedTime both go to the repository as given.
     */
    operator fun invoke(
        taskId: String,
        subject: String,
        notes: String? = null,
        isImportant: Boolean,
        completed: Boolean,
        completedTime: String? = null,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        dueDate: String?,
        assignedTo: UserEntity?
    ): Single<TaskEntity> =
        tasksRepository.updateTask(
            taskId,
            subject,
            notes,
            isImportant,
            completed,
            contacts,
            deals,
            newDeals,
            tags,
            completedTime,
            dueDate,
            assignedTo
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }
}
