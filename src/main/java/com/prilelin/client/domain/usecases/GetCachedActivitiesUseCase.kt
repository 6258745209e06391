/*
 * Returns the list from the activities repository's cached-activities query as a Single, adding no
 * mapping or scheduling.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Single

class GetCachedActivitiesUseCase(private val repository: ActivitiesRepository) : UseCase {
    operator fun invoke(): Single<List<ActivityEntity>> = repository.getCachedActivities()
}
