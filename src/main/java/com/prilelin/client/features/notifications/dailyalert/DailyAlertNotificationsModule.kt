/*
 * Koin module that registers, within the DailyAlertNotificationsFragment scope, the screen's view
 * and its bindings, each built from parameters the caller passes at injection time.
 */
package com.prilelin.client.features.notifications.dailyalert

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module

val dailyAlertNotificationsModule = module {
    scope<DailyAlertNotificationsFragment> {
        // Parameters are destructured by position, so callers must pass the activity first and the
        // fragment second; the view gets the fragment's child fragment manager.
        scoped { (activity: AppCompatActivity, fragment: Fragment) ->
            DailyAlertNotificationsView(
                activity = activity,
                fragmentManager = fragment.childFragmentManager
            )
        }
        // The cast makes AndroidBindings<*> the registered type, so this definition is resolved by
        // that type rather than the concrete class; feature's type is inferred from the
        // constructor parameter.
        scoped { (lifecycleOwner: LifecycleOwner, outEventId: String?) ->
            DailyAlertNotificationsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(),
                analyticsSender = get<AnalyticsSender>(),
                sharedFeature = get<SharedFeature>(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            ) as AndroidBindings<*>
        }
    }
}
