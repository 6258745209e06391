/*
 * Registers one shared AnalyticsSender in Koin. The build flag decides whether the sender gets
 * real trackers or none at all. A disabled build still provides a sender, so callers need no
 * separate check.
 */
package com.prilelin.client.di

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prilelin.client.BuildConfig
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.analytics.AnalyticsTracker
import com.prilelin.client.analytics.IntercomTracker
import com.prilelin.client.analytics.MixPanelTracker
import com.prilelin.client.domain.evironment.EnvironmentManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val analyticsModule = module {
    single {
        val environmentManager = get<EnvironmentManager>()

        val analyticsTrackers = if (BuildConfig.SEND_ANALYTICS) {
            // The Mixpanel key is read from the current environment once, when this single is
            // first created.
            val mixPanel = MixpanelAPI.getInstance(androidContext(), environmentManager.currentEnvironment.mixpanelKey, true)
            listOf<AnalyticsTracker>(
                MixPanelTracker(mixPanel),
                IntercomTracker()
            )
        } else {
            emptyList()
        }
        AnalyticsSender(analyticsTrackers)
    }
}
