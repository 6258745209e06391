package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class LostNewDealUseCase(
    private val repository: NewDealRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(
        dealId: String,
        closeDate: String?,
        lostReason: String? = null,
        notes: String? = null,
    ): Single<NewDealEntity> {
        // A null lostReason is sent as "", but null or empty notes are sent as null; a null close
        // date closes the deal today. The lost event is tracked only after the repository call
        // succeeds.
        return repository.lostDeal(
            dealId = dealId,
            closeDate = closeDate ?: getTodayDealDate(),
            lostReason = lostReason.orEmpty(),
            notes = notes.takeIf { it?.isNotEmpty() == true },
        )
            .doOnSuccess { analyticsSender.trackEvent(AnalyticsEvent.CompletedDeal(status = "lost")) }
    }
}
