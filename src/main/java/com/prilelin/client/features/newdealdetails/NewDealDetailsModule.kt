/*
 * Registers Koin definitions for the deal details screen, scoped to NewDealDetailsFragment. That
 * gives each fragment instance its own view and bindings. The fragment supplies runtime values
 * through parametersOf. The module resolves the feature, shared feature, analytics and coordinator
 * from the container, and combines them into NewDealDetailsBindings.
 */
package com.prilelin.client.features.newdealdetails

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

val newDealDetailsModule = module {
    // Event id under which this screen receives incoming events
    fun inEventId() = "event_id:to_new_deal_details"

    scope<NewDealDetailsFragment> {
        // Destructured parameters follow the fragment's parametersOf order. The fragment's
        // activity serves as the registry owner, and its child fragment manager is used.
        scoped { (activity: AppCompatActivity, fragment: Fragment) ->
            NewDealDetailsView(
                activity = activity,
                registryOwner = fragment.requireActivity(),
                fragmentManager = fragment.childFragmentManager
            )
        }
        scoped<AndroidBindings<NewDealDetailsView>> { (lifecycleOwner: LifecycleOwner, activityId: String, outEventId: String?) ->
            val feature = get<NewDealDetailsFeature> { parametersOf(activityId) }
            val sharedFeature = get<SharedFeature>()
            val analyticsSender = get<AnalyticsSender>()
            val coordinator = get<Coordinator>()
            // Incoming events use the fixed inEventId string. outEventId may be null when the
            // fragment was created without one.
            NewDealDetailsBindings(
                lifecycleOwner, feature, sharedFeature, inEventId(), outEventId,
                analyticsSender, coordinator
            )
        }
    }
}
