package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Single

class GetActivityUseCase(
    private val repository: ActivitiesRepository
) : UseCase {

    /**
     * Any activity by id: a task, call, event, custom activity or deal, with its details.
     */
    operator fun invoke(activityId: String): Single<ActivityEntity> = repository.getActivity(activityId)
}
