/*
 * Saves edits to a custom activity through the activities repository, forwarding every argument by
 * name, and reschedules agenda notifications after the updated activity entity arrives.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import io.reactivex.Single

class UpdateCustomActivityUseCase(
    private val activitiesRepository: ActivitiesRepository,
    private val workerRepository: WorkerRepository
) : UseCase {
    /**
     * activityType, description, completedTime, dueDate and assignedTo may be null and are passed
     * on as null. The related lists are sent as given, empty ones included.
     */
    operator fun invoke(
        activityId: String,
        name: String,
        activityType: ActivityTypeEntity?,
        description: String?,
        isImportant: Boolean,
        completedTime: String?,
        relatedContacts: List<RelatedContactEntity>,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        dueDate: String?,
        assignedTo: UserEntity?
    ): Single<ActivityEntity> {
        return activitiesRepository.updateCustomActivity(
            activityId = activityId,
            name = name,
            activityType = activityType,
            description = description,
            isImportant = isImportant,
            completedTime = completedTime,
            relatedContacts = relatedContacts,
            relatedDeals = relatedDeals,
            relatedNewDeals = relatedNewDeals,
            tags = tags,
            dueDate = dueDate,
            assignedTo = assignedTo
        ).doOnSuccess {
            // This runs only on success, before the subscriber sees the activity, so a failed
            // update skips rescheduling, and an exception thrown here becomes an error.
            workerRepository.scheduleAgendaNotifications()
        }
    }
}
