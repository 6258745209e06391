/*
 * Declares the view and the bindings inside FilteredDealsFragment's Koin scope, so each fragment
 * instance gets its own pair.
 */
package com.prilelin.client.features.deals.filtereddeals

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.DealsFilterEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val filteredDealsModule = module {
    scope<FilteredDealsFragment> {
        scoped { (activity: AppCompatActivity) -> FilteredDealsView(activity) }
        // Destructures parameters in the order the fragment passes them; stageId, stageName and
        // filter go on to resolve the feature.
        scoped<AndroidBindings<FilteredDealsView>> { (owner: LifecycleOwner, stageId: String, stageName: String, filter: DealsFilterEntity, outEventId: String) ->
            FilteredDealsBindings(
                owner,
                get { parametersOf(stageId, stageName, filter) },
                get(),
                inEventId = "event_id:to_filtered_deals",
                get()
            )
        }
    }
}
