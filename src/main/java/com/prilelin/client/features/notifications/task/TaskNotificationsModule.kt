/*
 * Registers the task notifications screen's view and bindings in a Koin scope tied to
 * TaskNotificationsFragment, so both live only as long as that fragment's scope. The view and
 * bindings take runtime parameters that callers must pass in the declared order. The remaining
 * dependencies of the bindings are resolved from the container.
 */
package com.prilelin.client.features.notifications.task

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module

val taskNotificationsModule = module {

    scope<TaskNotificationsFragment> {

        scoped { (parentActivity: AppCompatActivity, fragment: Fragment) ->
            TaskNotificationsView(
                activity = parentActivity,
                fragmentManager = fragment.childFragmentManager
            )
        }

        // Registered under the AndroidBindings<*> type, so it must be requested as that type; the
        // lifecycle owner and event id are destructured positionally from the supplied parameters.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, outEventId: String) ->
            TaskNotificationsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<TaskNotificationsFeature>(),
                analyticsSender = get<AnalyticsSender>(),
                sharedFeature = get<SharedFeature>(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            )
        }
    }
}
