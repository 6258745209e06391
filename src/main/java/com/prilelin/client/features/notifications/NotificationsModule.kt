/*
 * Declares the notifications screen's dependencies inside the NotificationsFragment scope, so each
 * fragment gets one view and one bindings instance. The fragment supplies the activity and
 * lifecycle owner as parameters, and the other dependencies come from the container.
 */
package com.prilelin.client.features.notifications

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.module.Module
import org.koin.dsl.module

internal val notificationsModule: Module = module(createdAtStart = false) {
    scope<NotificationsFragment> {
        scoped { (activity: AppCompatActivity) ->
            NotificationsView(
                activity
            )
        }

        // Registered under the AndroidBindings type, which is the type the fragment injects.
        scoped<AndroidBindings<NotificationsView>> { (lifecycleOwner: LifecycleOwner) ->
            NotificationsBindings(
                lifecycleOwner,
                feature = get(),
                analyticsSender = get(),
                sharedFeature = get(),
                inEventId = inEventId(),
                coordinator = get()
            )
        }
    }
}

/**
 * A fixed id, so every bindings instance listens on and sends the same event id.
 */
private fun inEventId() = "event_id:to_notifications"
