/*
 * Creates a call through the calls repository and, once the repository's Single succeeds, asks the
 * worker repository to schedule agenda notifications. Every argument is passed through by name
 * without change, so this use case adds no validation or defaults of its own.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import io.reactivex.Single

class CreateCallUseCase(
    private val callsRepository: CallsRepository,
    private val workerRepository: WorkerRepository,
) : UseCase {

    /**
     * The rescheduling sits in doOnSuccess, so it runs only after the call has been created. If
     * createCall emits an error, scheduling is skipped and the error reaches the subscriber. If
     * scheduleAgendaNotifications throws, the Single ends in that error instead. Nothing runs
     * until the returned Single is subscribed.
     */
    operator fun invoke(
        name: String,
        description: String?,
        isImportant: Boolean,
        duration: Long?,
        phoneNumber: String?,
        resolution: CallResolution,
        scheduledTime: String,
        completedTime: String?,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        assignedTo: UserEntity?,
    ): Single<CallEntity> =
        callsRepository.createCall(
            name = name,
            description = description,
            isImportant = isImportant,
            duration = duration,
            phoneNumber = phoneNumber,
            resolution = resolution,
            scheduledTime = scheduledTime,
            completedTime = completedTime,
            contacts = contacts,
            deals = deals,
            newDeals = newDeals,
            tags = tags,
            assignedTo = assignedTo,
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }
}
