/*
 * Koin definitions scoped to AddEditEventFragment. The view is built from parameters the fragment
 * supplies. The bindings combine the fragment's parameters with SharedFeature, AnalyticsSender,
 * Coordinator and a further dependency resolved from screen type and bundle. Being scoped, each is
 * created once per fragment scope.
 */
package com.prilelin.client.features.addeditevent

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

internal val addEditEventModule = module(createdAtStart = false) {
    scope<AddEditEventFragment> {
        scoped { (activity: AppCompatActivity, manager:
                  FragmentManager, screenType: ScreenType) ->
            AddEditEventView(activity, manager, screenType)
        }

        // Destructuring is by position, so this order must stay in step with the fragment's
        // parametersOf call; a null inEventId is replaced by the fixed default.
        scoped<AndroidBindings<AddEditEventView>> { (owner: LifecycleOwner, screenType: ScreenType, addEditEventBundle:
                  AddEditEventBundle, outEventId: String?, inEventId: String?) ->
            AddEditEventBindings(
                owner,
                get { parametersOf(screenType, addEditEventBundle) },
                get<SharedFeature>(),
                inEventId ?: defaultInEventId(),
                outEventId,
                get<AnalyticsSender>(),
                get<Coordinator>()
            )
        }
    }
}

/**
 * Fallback id used whenever the fragment receives no inEventId.
 */
private fun defaultInEventId() = "event_id:to_add_edit_event"
