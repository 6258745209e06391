package com.prilelin.client.analytics

/**
 * One analytics service. AnalyticsSender hands every call to each of its trackers.
 */
interface AnalyticsTracker {
    fun initData(userName: String, userId: String, userEmail: String)

    fun trackEvent(event: AnalyticsEvent)

    fun resetData()

    fun finishSession()
}
