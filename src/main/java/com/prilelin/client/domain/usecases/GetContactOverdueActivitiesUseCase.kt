/*
 * Loads a contact's overdue activities, up to a limit, from the contacts repository, optionally
 * narrowed to the given activity types.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactOverdueActivitiesUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(
        contactId: String,
        limit: Int,
        activityTypes: List<ActivityType> = listOf()
    ): Single<List<ActivityEntity>> =
        if (activityTypes.isEmpty())
            /**
             * An empty type list calls the overload without activityTypes, so the repository's own
             * default applies rather than an empty filter.
             */
            repository.getContactOverdueActivities(contactId = contactId, limit = limit)
        else
            repository.getContactOverdueActivities(
                contactId = contactId, limit = limit, activityTypes = activityTypes
            )
}
