/*
 * Declares the Koin scope for AddEditTaskFragment, with one view and one bindings object per
 * fragment scope, each built from parameters passed at lookup. The bindings get a feature resolved
 * with the screen type and bundle, and take the shared feature, analytics sender and coordinator
 * from the container.
 */
package com.prilelin.client.features.addedittask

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

val addEditTaskModule = module {

    scope<AddEditTaskFragment> {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager, screenType: ScreenType) ->
            AddEditTaskView(
                activity,
                fragmentManager,
                screenType
            )
        }

        // Destructured positionally, so this order must match the fragment's parametersOf call.
        scoped<AndroidBindings<AddEditTaskView>> {
                (
                    lifecycleOwner: LifecycleOwner,
                    screenType: ScreenType,
                    bundle: AddEditTaskBundle,
                    outEventId: String?,
                    inEventId: String?
                ) ->
            AddEditTaskBindings(
                lifecycleOwner,
                get<AddEditTaskFeature> {
                    // Forwards the screen type and bundle to the definition that builds
                    // AddEditTaskFeature.
                    parametersOf(screenType, bundle)
                },
                get<SharedFeature>(),
                inEventId ?: defaultInEventId,
                outEventId,
                get<AnalyticsSender>(),
                get<Coordinator>()
            )
        }
    }
}

/**
 * Used when the fragment passes a null inEventId. outEventId has no fallback and may reach the
 * bindings as null.
 */
private const val defaultInEventId = "event_id:to_add_edit_task"
