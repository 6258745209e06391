/*
 * Creates a custom activity of a chosen activity type through the activities repository. After a
 * successful result, it has the worker repository reschedule agenda notifications. All eleven
 * arguments are passed through by name without change.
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

class CreateCustomActivityUseCase(
    private val activitiesRepository: ActivitiesRepository,
    private val workerRepository: WorkerRepository,
) : UseCase {

    /**
     * assignedTo is required here, while completedTime and dueDate may be null. Rescheduling runs
     * in doOnSuccess, so a failed creation leaves notifications alone and passes its error to the
     * subscriber. The work starts only when the Single is subscribed.
     */
    operator fun invoke(
        name: String,
        activityType: ActivityTypeEntity,
        description: String?,
        isImportant: Boolean,
        completedTime: String?,
        relatedContacts: List<RelatedContactEntity>,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        dueDate: String?,
        assignedTo: UserEntity,
    ): Single<ActivityEntity> =
        activitiesRepository.createCustomActivity(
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
            assignedTo = assignedTo,
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }
}
