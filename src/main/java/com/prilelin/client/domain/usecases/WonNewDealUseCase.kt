package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class WonNewDealUseCase(
    private val repository: NewDealRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(
        dealId: String,
        closeDate: String,
        notes: String? = null,
    ): Single<NewDealEntity> {
        // As in LostNewDealUseCase: null or empty notes are sent as null, and the won event is
        // tracked only after the repository call succeeds.
        return repository.wonDeal(
            dealId = dealId,
            closeDate = closeDate,
            notes = notes.takeIf { it?.isNotEmpty() == true },
        )
            .doOnSuccess { analyticsSender.trackEvent(AnalyticsEvent.CompletedDeal("won")) }
    }
}
