/*
 * Declares the Koin definitions for the deal data fields screen inside each DealDataFieldsFragment
 * scope, so the view and bindings live as long as that fragment's scope. Both take their runtime
 * values as parameters passed from the fragment.
 */
package com.prilelin.client.features.dealdatafields

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Every instance of this screen listens on this same fixed id.
 */
private fun inEventId() = "event_id:to_deal_data_fields"

val dealDataFieldsModule = module {
    scope<DealDataFieldsFragment> {
        scoped { (activity: AppCompatActivity, fm: FragmentManager) ->
            DealDataFieldsView(activity, fm)
        }

        // Parameters are destructured by position, so the fragment must pass them in exactly this
        // order.
        scoped<AndroidBindings<DealDataFieldsView>> { (fragment: Fragment, activityId: String, outEventId: String?) ->
            val viewHost: LifecycleOwner = fragment
            // The feature is resolved with activityId as its parameter, while the shared feature
            // and the coordinator come from the container without parameters.
            DealDataFieldsBindings(
                lifecycleOwner = viewHost,
                feature = get { parametersOf(activityId) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get<Coordinator>()
            )
        }
    }


}
