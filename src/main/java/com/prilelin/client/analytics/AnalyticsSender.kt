package com.prilelin.client.analytics

import io.reactivex.functions.Consumer

/**
 * Sends analytics to every tracker in [analyticsTrackers], in list order. Bindings bind news to it
 * as a Consumer, so each accepted event is tracked. With no trackers nothing is sent.
 */
class AnalyticsSender(private val analyticsTrackers: List<AnalyticsTracker>) : Consumer<AnalyticsEvent> {

    // Identifies the signed-in user to every tracker.
    fun initData(userName: String, userId: String, userEmail: String) {
        analyticsTrackers.forEach { it.initData(userName, userId, userEmail) }
    }

    fun trackEvent(event: AnalyticsEvent) {
        analyticsTrackers.forEach { it.trackEvent(event) }
    }

    // Forgets the user on sign-out.
    fun resetData() {
        analyticsTrackers.forEach { it.resetData() }
    }

    override fun accept(event: AnalyticsEvent) {
        trackEvent(event)
    }
}
