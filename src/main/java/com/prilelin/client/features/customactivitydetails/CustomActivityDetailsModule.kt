/*
 * Registers one view and one bindings instance per Koin scope named after
 * CustomActivityDetailsFragment. The view takes an activity and a fragment manager at resolution
 * time. The bindings take a lifecycle owner, an activity id and an optional outgoing event id, and
 * join them with a feature built for that activity id, the shared feature, a fixed incoming event
 * id and the coordinator.
 */
package com.prilelin.client.features.customactivitydetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

val customActivityDetailsModule = module {
    scope(named<CustomActivityDetailsFragment>()) {
        scoped<CustomActivityDetailsView> { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            CustomActivityDetailsView(activity, fragmentManager)
        }
        // The parameters are destructured by position, so callers must pass them in this order.
        scoped<AndroidBindings<CustomActivityDetailsView>> { (lifecycleOwner: LifecycleOwner, activityId: String, outEventId: String?) ->
            CustomActivityDetailsBindings(
                lifecycleOwner,
                get<CustomActivityDetailsFeature> { parametersOf(activityId) },
                get<SharedFeature>(),
                inEventId(),
                outEventId,
                get<Coordinator>()
            )
        }
    }
}

private fun inEventId() = "event_id:to_custom_activity_details"
