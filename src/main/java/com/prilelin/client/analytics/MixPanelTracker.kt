/*
 * Sends analytics to Mixpanel: initData sets profile fields, identifies the user by userId and
 * registers an "App Type" super property; trackEvent needs both, resetData clears them, and
 * finishSession flushes queued events.
 */
package com.prilelin.client.analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import java.util.Date

class MixPanelTracker(private val mixPanel: MixpanelAPI) : AnalyticsTracker {

    override fun initData(userName: String, userId: String, userEmail: String) {
        mixPanel.people.set("\$name", userName)
        mixPanel.people.set("\$email", userEmail)
        mixPanel.people.set("Account_id", userId)
        mixPanel.people.set("Last Login", Date())
        mixPanel.identify(userId)
        mixPanel.registerSuperProperties(
            JSONObject().apply {
                put("App Type", "Android")
            },
        )
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Events are dropped with only a Crashlytics log line while no super property is
        // registered or the user is unidentified, for example after resetData and before the next
        // initData.
        if (mixPanel.superProperties.length() == 0 || !mixPanel.people.isIdentified) {
            FirebaseCrashlytics.getInstance().log("Mixpanel user is not identified, event: ${event.eventName}")
            return
        }
        mixPanel.trackMap(event.eventName, event.params)
    }

    override fun resetData() {
        mixPanel.people.unset("\$name")
        mixPanel.people.unset("\$email")
        mixPanel.clearSuperProperties()
        mixPanel.reset()
    }

    override fun finishSession() {
        mixPanel.flush()
    }
}
