package com.prilelin.client.features.tasks.filteredtasks

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val filteredTasksModule = module {

    // Instances below live as long as the fragment's scope, so each fragment gets its own view and
    // bindings.
    scope<FilteredTasksFragment> {

        scoped { (activity: AppCompatActivity) -> FilteredTasksView(activity) }

        // Parameters are destructured by position, so callers must pass lifecycle owner, bundle
        // and out event id in this order; the bundle is forwarded to create the feature.
        scoped<AndroidBindings<FilteredTasksView>> { (lifecycleOwner: LifecycleOwner,
                     filteredTasksBundle: FilteredTasksBundle,
                     outEventId: String) ->

            FilteredTasksBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get<FilteredTasksFeature> { parametersOf(filteredTasksBundle) },
                sharedFeature = get<SharedFeature>(),
                inEventId = inEventId(),
                outEventId = outEventId,
                coordinator = get<Coordinator>(),
            )
        }
    }
}

private fun inEventId() = "event_id:to_filtered_tasks"
