/*
 * Fetches the activities matching type, calendar, user and tag lists within a date range by
 * forwarding every argument unchanged to the activities repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Single

class GetActivitiesUseCase(private val repository: ActivitiesRepository) : UseCase {

    /**
     * The start and end dates are plain strings, so their format is whatever the repository
     * expects, and no checking happens here.
     */
    operator fun invoke(types: List<String>, calendarIds: List<String>, users: List<String>, tags: List<String>, startDate: String, endDate: String): Single<List<ActivityEntity>> {
        return repository.getActivities(types, calendarIds, users, tags, startDate, endDate)
    }

}
