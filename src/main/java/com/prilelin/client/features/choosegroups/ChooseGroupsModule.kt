/*
 * Declares the Koin definitions scoped to ChooseGroupsFragment, so each fragment scope holds one
 * view and one bindings instance. groups and selectionType are used to resolve the feature,
 * outEventId goes straight to the bindings, and the shared feature and coordinator come from
 * definitions elsewhere.
 */
package com.prilelin.client.features.choosegroups

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.UsersGroupEntity
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val chooseGroupsModule: Module =
  module {
    scope<ChooseGroupsFragment> {
      scoped { (activity: AppCompatActivity) ->
        ChooseGroupsView(activity)
      }

      // Destructuring is positional, so this order must match parametersOf(this, groups,
      // selectionType, outEventId) in the fragment.
      scoped<AndroidBindings<ChooseGroupsView>> { (
          owner: LifecycleOwner,
          groups: List<UsersGroupEntity>,
          selectionType: SelectionType,
          outEventId: String
        ) ->
        ChooseGroupsBindings(
          owner = owner,
          feature = get { parametersOf(groups, selectionType) },
          sharedFeature = get(),
          outEventId = outEventId,
          coordinator = get()
        )
      }
    }
  }
