/*
 * Saves edits to a call through the calls repository, forwarding every argument by name, and
 * reschedules agenda notifications once the updated call entity comes back.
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

class UpdateCallUseCase(
    private val callsRepository: CallsRepository,
    private val workerRepository: WorkerRepository
) : UseCase {
    /**
     * Nullable arguments such as description, duration, completedTime and assignedTo are passed as
     * null, not replaced by defaults, while scheduledTime is always required.
     */
    operator fun invoke(
        callId: String,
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
        assignedTo: UserEntity?
    ): Single<CallEntity> {
        // contacts, deals, newDeals and tags go out under the same names.
        return callsRepository.updateCall(
            callId = callId,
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
            assignedTo = assignedTo
        ).doOnSuccess {
            // This runs only on success, before the updated call reaches the subscriber, so an
            // error leaves notifications untouched. An exception thrown here turns the success
            // into an error.
            workerRepository.scheduleAgendaNotifications()
        }
    }
}
