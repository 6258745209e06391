/*
 * Declares Koin definitions that live in the scope of AddEditCustomActivityFragment, so each
 * fragment gets its own view and bindings for as long as its scope lasts. Both definitions take
 * their runtime values as parameters passed by the fragment. The bindings definition also pulls
 * the feature, the shared feature and the coordinator from the container.
 */
package com.prilelin.client.features.addeditcustomactvity

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.ScreenType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val addEditCustomActivityModule = module {
    scope<AddEditCustomActivityFragment> {
        scoped { (activity: AppCompatActivity, manager: FragmentManager, screenType: ScreenType) ->
            AddEditCustomActivityView(activity, manager, screenType)
        }
        scoped<AndroidBindings<AddEditCustomActivityView>> { (lifecycleOwner: LifecycleOwner, screenType: ScreenType, data: AddEditCustomActivityBundle, outEventId: String?, inEventId: String?) ->
            val feature = get<AddEditCustomActivityFeature> { parametersOf(screenType, data) }
            val sharedFeature = get<SharedFeature>()
            // Used when the fragment was given no inEventId.
            val eventName = inEventId ?: "event_id:to_add_edit_custom_activity"
            val navigator = get<Coordinator>()
            AddEditCustomActivityBindings(
                lifecycleOwner,
                feature,
                sharedFeature,
                eventName,
                outEventId,
                navigator
            )
        }
    }
}
