/*
 * Loads the custom activity types from ActivitiesRepository in one request that takes no
 * arguments, and emits the list unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Single

class GetCustomActivityTypesUseCase(
    private val repository: ActivitiesRepository
) : UseCase {

    operator fun invoke(): Single<List<ActivityTypeEntity>> = repository.getCustomActivityTypes()
}
