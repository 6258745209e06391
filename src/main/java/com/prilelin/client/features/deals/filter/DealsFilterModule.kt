/*
 * Declares, inside the DealsFilterFragment scope, how the filter view and its bindings are built.
 * The view needs the host activity and a fragment manager. The bindings combine a lifecycle owner,
 * a feature resolved with the starting filter, a shared feature, a coordinator and two event ids.
 */
package com.prilelin.client.features.deals.filter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.DealsFilterEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Every bindings instance receives this same fixed string as inEventId, whereas outEventId comes
 * from the fragment.
 */
private fun inEventId() = "event_id:to_deals_filter"

val dealsFilterModule = module {
    scope<DealsFilterFragment> {
        scoped { (activity: AppCompatActivity, manager: FragmentManager) ->
            DealsFilterView(activity = activity, fragmentManager = manager)
        }

        // Parameters are matched by position, so this order must stay in step with
        // parametersOf(this, filter, outEventId) in the fragment.
        scoped<AndroidBindings<DealsFilterView>> {
            (owner: LifecycleOwner,
            filter: DealsFilterEntity,
            outEventId: String) ->
            DealsFilterBindings(
                lifecycleOwner = owner,
                feature = get {
                    // The starting filter is passed on as a parameter when resolving the feature.
                    parametersOf(filter)
                },
                sharedFeature = get(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get()
            )
        }
    }
}
