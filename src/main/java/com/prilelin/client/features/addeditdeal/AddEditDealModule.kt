/*
 * Declares Koin definitions scoped to AddEditDealFragment: one view and one set of bindings per
 * fragment scope. Each is built from parameters that the fragment supplies on first injection.
 */
package com.prilelin.client.features.addeditdeal

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addEditDealModule = module {
  scope<AddEditDealFragment> {
    scoped { (hostActivity: AppCompatActivity,
              fragmentManager: FragmentManager,
              screenType: ScreenType) ->
      AddEditDealView(hostActivity, fragmentManager, screenType)
    }
    // The destructured parameters are positional and must match the order the fragment passes. One
    // dependency is resolved with screenType and the bundle, and the other get() calls come from
    // the same container.
    scoped<AndroidBindings<AddEditDealView>> { (fragment: LifecycleOwner,
              screenType: ScreenType,
              bundle: AddEditDealBundle,
              outEventId: String?,
              inEventId: String?) ->
      AddEditDealBindings(
          fragment, get { parametersOf(screenType, bundle) }, get(),
          // Default incoming event id when none was passed
          inEventId ?: "event_id:to_add_edit_deal",
          outEventId,
          get(),
          get()
      )
    }
  }
}
