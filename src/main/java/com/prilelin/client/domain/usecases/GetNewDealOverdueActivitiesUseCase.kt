/*
 * Fetches up to limit overdue activities for one deal, optionally narrowed to given activity
 * types.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class GetNewDealOverdueActivitiesUseCase constructor(
    private val repository: NewDealRepository
) : UseCase {

    /**
     * An empty activityTypes list, the default, calls the repository overload without types. Any
     * other list calls the three-argument overload.
     */
    operator fun invoke(dealId: String, limit: Int, activityTypes: List<String> = emptyList()): Single<List<ActivityEntity>> =
        if (activityTypes.isEmpty()) repository.getDealOverdueActivities(dealId, limit)
        else repository.getDealOverdueActivities(dealId, limit, activityTypes)
}
