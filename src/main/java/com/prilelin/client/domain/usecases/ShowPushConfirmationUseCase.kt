/*
 * Decides whether a push-notification confirmation may be shown and emits true or false as a
 * Single. A repository flag picks one of two checks. Both checks compare the stored last-show date
 * with the current time and pass when zero days, or at least MIN_PERIOD_OF_PUSH_CONFIRMATION days,
 * have gone by.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getPeriodInDays
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Single

class ShowPushConfirmationUseCase(private val repository: NotificationsRepository) : UseCase {

    companion object {
        private const val MIN_PERIOD_OF_PUSH_CONFIRMATION = 30 //days
    }

    operator fun invoke(): Single<Boolean> = repository.showPushConfirmation()
        .flatMap { showPushOnHome ->
            if (!showPushOnHome) {
                // Here the date test runs only when system notifications are on and the preference
                // is not already set, because && short-circuits past run otherwise.
                repository.isNotificationsEnabled().map { (isSystemEnabled, alreadySet, lastShowDate) ->
                    val canShowPush = isSystemEnabled &&
                            alreadySet.not() && run {
                        // A null parse result falls back to 0L.
                        val pushLastShowDate = (parseIsoDateTime(lastShowDate)?.time ?: 0L)
                        val currentDate = (parseIsoDateTime(getCurrentIsoDateTime())?.time ?: 0L)
                        val period = getPeriodInDays(pushLastShowDate, currentDate)

                        // With the 30-day minimum, a period of 29 days gives false and 30 gives
                        // true.
                        period == 0 || period >= MIN_PERIOD_OF_PUSH_CONFIRMATION
                    }

                    canShowPush
                }
            } else {
                repository.getPushConfirmationLastShowDate().map { lastShowDate ->
                    val pushLastShowDate = (parseIsoDateTime(lastShowDate)?.time ?: 0L)
                    val currentDate = (parseIsoDateTime(getCurrentIsoDateTime())?.time ?: 0L)
                    val period = getPeriodInDays(pushLastShowDate, currentDate)
                    period == 0 || (period >= MIN_PERIOD_OF_PUSH_CONFIRMATION)
                }
            }
        }
}
