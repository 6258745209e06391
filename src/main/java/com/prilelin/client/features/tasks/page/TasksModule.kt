/*
 * Registers a Koin module whose definitions exist only inside a TasksFragment scope: one TasksView
 * and one TasksBindings, exposed as AndroidBindings<TasksView>, built from the fragment-supplied
 * parameters and from other definitions.
 */
package com.prilelin.client.features.tasks.page

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.features.tasks.TaskType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val tasksModule = module {
    // Scoped definitions are created once per fragment scope and shared by every lookup made
    // within that scope.
    scope<TasksFragment> {
        scoped { TasksView() }
        // Callers must pass parametersOf(lifecycleOwner, taskType, inEventId) in this order;
        // taskType is forwarded to resolve the matching feature.
        scoped<AndroidBindings<TasksView>> { (lifecycleOwner: LifecycleOwner,
                                              taskType: TaskType,
                                              inEventId: String) ->
            TasksBindings(
                    lifecycleOwner = lifecycleOwner,
                    feature = get { parametersOf(taskType) },
                    sharedFeature = get(),
                    inEventId = inEventId,
                    coordinator = get()
            )
        }
    }
}
