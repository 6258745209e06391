/*
 * Registers Koin definitions in the DealsFragment scope: a DealsView built from the activity, and
 * bindings for a DealsFeature that use a fixed inbound event id.
 */
package com.prilelin.client.features.deals

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val dealsModule = module {

  fun inEventId() = "event_id:to_deals"

  scope<DealsFragment> {

    scoped { (activity: AppCompatActivity) -> DealsView(activity) }

    // Callers must pass these four parameters in this order; the last three are passed on to the
    // DealsFeature.
    scoped<AndroidBindings<DealsView>> { (owner: LifecycleOwner, pipelineId: String, newPipelineSelected: Boolean, stuck: Boolean) ->
      DealsBindings(
          owner,
          get<DealsFeature> { parametersOf(pipelineId, newPipelineSelected, stuck) },
          get(),
          inEventId(),
          get(),
          get()
      )
    }
  }
}
