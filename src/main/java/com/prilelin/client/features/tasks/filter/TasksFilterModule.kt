/*
 * Declares Koin definitions scoped to TasksFilterFragment: a view built from the activity, and
 * bindings that join the feature, shared feature and coordinator. The fragment supplies the
 * runtime parameters through parametersOf.
 */
package com.prilelin.client.features.tasks.filter

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.qualifier.named
import org.koin.dsl.module

val tasksFilterModule = module {
    scope(named<TasksFilterFragment>()) {
        scoped { (activity: AppCompatActivity) ->
            TasksFilterView(activity)
        }
        // The destructuring order must match the fragment's parametersOf(this, outEventId).
        scoped { (lifecycleOwner: LifecycleOwner, outEventId: String) ->
            TasksFilterBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get(),
                sharedFeature = get(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get()
            ) as AndroidBindings<*>
        }
    }
}

/**
 * A fixed value passed as inEventId, unlike outEventId, which each fragment instance supplies.
 */
private fun inEventId() = "event_id:to_tasks_filter"
