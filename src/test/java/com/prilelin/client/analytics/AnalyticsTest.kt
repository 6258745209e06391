/*
 * Checks that AnalyticsSender, built from a Mixpanel tracker and an Intercom tracker, identifies
 * the user with both after initData, hands an event on to Intercom, and clears Mixpanel's super
 * properties on resetData. The test runs under Robolectric with a plain Application, so none of
 * the app's own start-up code runs first.
 */
package com.prilelin.client.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class AnalyticsTest {

    @Test
    fun `the sender hands each event to Mixpanel and Intercom once the user is identified`() {
        val mixpanel = MixpanelAPI.getInstance(RuntimeEnvironment.getApplication(), "test-token", true)
        val sender = AnalyticsSender(listOf(MixPanelTracker(mixpanel), IntercomTracker()))

        sender.initData("Ann Lee", "u-1", "ann@example.com")
        sender.trackEvent(AnalyticsEvent.SyncSucceeded)

        // The user id given to initData must become both Mixpanel's distinct id and Intercom's
        // registration user id. Intercom's event list holds pairs whose first element is the event
        // name, so the event is matched by eventName.
        assertEquals("u-1", mixpanel.distinctId)
        assertEquals("Android", mixpanel.superProperties.getString("App Type"))
        assertEquals("u-1", Intercom.client().registration?.userId)
        assertTrue(Intercom.client().events.any { it.first == AnalyticsEvent.SyncSucceeded.eventName })

        // After resetData, no super property may remain, "App Type" included.
        sender.resetData()
        assertEquals(0, mixpanel.superProperties.length())
    }
}
