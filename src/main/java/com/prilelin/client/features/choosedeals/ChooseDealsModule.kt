/*
 * Defines Koin entries scoped to ChooseDealsFragment. It holds one ChooseDealsView per scope,
 * built from the activity. It also holds the bindings, which link a ChooseDealsFeature built from
 * the deals and selection type to the shared feature and the coordinator.
 */
package com.prilelin.client.features.choosedeals

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.SelectionType
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

val chooseDealsModule = module {
    scope(named<ChooseDealsFragment>()) {
        scoped { (activity: AppCompatActivity) ->
            ChooseDealsView(activity)
        }
        // The parameters arrive by position: lifecycle owner, deals, selection type, then
        // outEventId. This must match the fragment's parametersOf call, or resolution fails.
        scoped<AndroidBindings<ChooseDealsView>> { (
            lifecycleOwner: LifecycleOwner,
            deals: List<DealEntity>,
            selectionType: SelectionType,
            outEventId: String
        ) ->
            val feature = get<ChooseDealsFeature> { parametersOf(deals, selectionType) }
            val sharedFeature = get<SharedFeature>()
            val coordinator = get<Coordinator>()

            ChooseDealsBindings(
                lifecycleOwner = lifecycleOwner,
                feature = feature,
                sharedFeature = sharedFeature,
                outEventId = outEventId,
                coordinator = coordinator
            )
        }
    }
}
