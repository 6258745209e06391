package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Completable
import io.reactivex.Single

class WonNewDealUseCase(
    private val repository: NewDealRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(
        dealId: String,
        date: String?,
        reason: String?,
        amount: String?,
    ): Single<NewDealEntity> {
        // A non-empty amount is saved on the deal first. The reason goes with the won call as its
        // notes, null when empty; a null date closes the deal today. The won event is tracked
        // only after the repository call succeeds.
        return (amount?.takeIf { it.isNotEmpty() }?.let {
            repository.updateDeal(dealId, it).ignoreElement()
        } ?: Completable.complete())
            .andThen(
                repository.wonDeal(
                    dealId = dealId,
                    closeDate = date ?: getTodayDealDate(),
                    notes = reason.takeIf { it?.isNotEmpty() == true },
                )
            )
            .doOnSuccess { analyticsSender.trackEvent(AnalyticsEvent.CompletedDeal("won")) }
    }
}
