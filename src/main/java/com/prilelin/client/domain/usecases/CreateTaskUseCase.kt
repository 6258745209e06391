/*
 * Creates a task through the tasks repository and, once the repository's Single succeeds,
 * reschedules agenda notifications through the worker repository. Parameters pass straight
 * through, except isImportant, which the repository receives under the name important.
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

class CreateTaskUseCase(
    private val tasksRepository: TasksRepository,
    private val workerRepository: WorkerRepository,
) : UseCase {

    /**
     * completedTime defaults to null. Because the parameters after it have no defaults, a caller
     * that skips it must pass the rest by name. completed and completedTime are passed on
     * separately, with no check that they agree.
     */
    operator fun invoke(
        subject: String,
        notes: String?,
        isImportant: Boolean,
        completed: Boolean,
        completedTime: String? = null,
        dueDate: String?,
        assignedTo: UserEntity,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
    ): Single<TaskEntity> =
        tasksRepository.createTask(
            subject = subject,
            notes = notes,
            important = isImportant,
            completed = completed,
            completedTime = completedTime,
            dueDate = dueDate,
            assignedTo = assignedTo,
            contacts = contacts,
            deals = deals,
            newDeals = newDeals,
            tags = tags
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }
}
