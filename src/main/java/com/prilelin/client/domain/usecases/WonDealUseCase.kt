package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository
import io.reactivex.Completable
import io.reactivex.Single

class WonDealUseCase(
    private val repository: DealsRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(
        dealId: String,
        reason: String?,
        amount: String?,
        date: String?,
    ): Single<DealEntity> {
        // The same sequence as LostDealUseCase: reason, won call, then status "won" with the
        // amount. A null or empty reason skips the reason call; the result is the deal from
        // changeDealStatus.
        return (reason?.takeIf { it.isNotEmpty() }?.let {
            repository.changeDealReason(dealId, reason)
        } ?: Completable.complete())
            .andThen(repository.wonDeal(dealId, date))
            .flatMap { repository.changeDealStatus(dealId, amount, "won") }
            .doOnSuccess { analyticsSender.trackEvent(AnalyticsEvent.CompletedDeal("won")) }
    }
}
