/*
 * Forwards tracker calls to the Intercom client: initData logs in an identified user by id and
 * email, events are logged with their params, resetData logs out, and finishSession does nothing.
 */
package com.prilelin.client.analytics

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

class IntercomTracker : AnalyticsTracker {
    override fun initData(userName: String, userId: String, userEmail: String) {
        Intercom.client().loginIdentifiedUser(
            Registration()
                .withUserId(userId)
                .withEmail(userEmail),
        )
    }

    override fun trackEvent(event: AnalyticsEvent) {
        Intercom.client().logEvent(event.eventName, event.params)
    }

    override fun resetData() {
        Intercom.client().logout()
    }

    override fun finishSession() {
        // No-op for Intercom
    }
}
