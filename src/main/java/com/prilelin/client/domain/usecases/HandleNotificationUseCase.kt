/*
 * Records that a notification was opened by sending an analytics event built from the notification
 * type, then completes.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.NotificationType

import io.reactivex.Completable

class HandleNotificationUseCase(private val analyticsSender: AnalyticsSender) : UseCase {

    operator fun invoke(notificationType: NotificationType?): Completable =
        Completable.create { emitter ->
            notificationType?.let {
                // The type is passed to the event as its toString text.
                analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(it.toString()))
            }
            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        }
}
