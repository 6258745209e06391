/*
 * Declares the Koin definitions scoped to ShareViaPromotionFragment, so each fragment scope holds
 * one view and one bindings instance. Their arguments come in order from the fragment's
 * parametersOf calls. The feature, shared feature and coordinator are resolved from elsewhere in
 * the graph.
 */
package com.prilelin.client.features.shareviapromotion

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.dsl.module

val shareViaPromotionModule = module {

  scope<ShareViaPromotionFragment> {
    scoped {(
      activity: AppCompatActivity,
      manager: FragmentManager
    ) ->
      ShareViaPromotionView(activity, manager)
    }

    // The destructured parameters must match the fragment's order: the fragment itself as
    // LifecycleOwner, then outEventId.
    scoped { (
      lifecycleOwner: LifecycleOwner,
      outEventId: String
    ) ->
      ShareViaPromotionBindings(
        lifecycleOwner,
        feature = get<ShareViaPromotionFeature>(),
        sharedFeature = get<SharedFeature>(),
        outEventId = outEventId,
        coordinator = get<Coordinator>()
      )
    }

  }
}
