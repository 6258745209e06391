/*
 * Registers a Koin scope tied to ActivityNotificationsFragment that builds the activity
 * notifications view and bindings, each created once per scope instance.
 */
package com.prilelin.client.features.notifications.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.qualifier.named
import org.koin.dsl.module

val activityNotificationsModule = module {

    scope(named<ActivityNotificationsFragment>()) {
        // Takes parametersOf(activity, fragment) in that order; the view receives the fragment's
        // child fragment manager, not the activity's.
        scoped<ActivityNotificationsView> { (activity: AppCompatActivity, fragment: Fragment) ->
            ActivityNotificationsView(
                activity,
                fragment.childFragmentManager
            )
        }

        // Resolved by the AndroidBindings<*> type; lifecycleOwner and the nullable outEventId come
        // from parametersOf, and the other four arguments are resolved from the container.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, outEventId: String?) ->
            ActivityNotificationsBindings(
                lifecycleOwner,
                get(),
                get(),
                get(),
                outEventId,
                get()
            )
        }
    }

}
