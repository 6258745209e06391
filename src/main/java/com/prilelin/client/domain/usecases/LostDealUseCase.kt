/*
 * Marks a deal as lost through as many as three sequential repository calls and returns the deal
 * emitted by the last one, the status change. A lost-deal event is tracked only if every call
 * succeeds.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository
import io.reactivex.Completable
import io.reactivex.Single

class LostDealUseCase(
    private val repository: DealsRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(
        dealId: String,
        reason: String?,
        date: String?,
    ): Single<DealEntity> {
        // A null or empty reason skips the reason update. The status change waits for lostDeal to
        // succeed and ignores what lostDeal returns.
        return (reason?.takeIf { it.isNotEmpty() }?.let {
            repository.changeDealReason(dealId, reason)
        } ?: Completable.complete())
            .andThen(repository.lostDeal(dealId, date))
            .flatMap { repository.changeDealStatus(dealId, null, "lost") }
            .doOnSuccess { analyticsSender.trackEvent(AnalyticsEvent.CompletedDeal(status = "lost")) }
    }
}
