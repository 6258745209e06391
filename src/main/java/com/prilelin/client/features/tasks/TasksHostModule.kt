/*
 * Declares the Koin definitions scoped to TasksHostFragment: the host view with its fixed set of
 * tabs, and the bindings that join that view to a feature, the shared feature and the coordinator.
 * Both definitions take runtime parameters from the fragment. Because they are scoped, each is
 * built once per fragment scope, so parameters given on later lookups in the same scope are not
 * applied.
 */
package com.prilelin.client.features.tasks

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.core.parameter.parametersOf

val tasksHostModule: Module = module {
    scope<TasksHostFragment> {
        // The five tabs appear in the order Upcoming, Completed, Overdue, Starred, Delegated, and
        // each tab pairs its TaskType with its own inEventId.
        scoped { (
            activity: AppCompatActivity,
            fragment: Fragment,
            hasNavigateBack: Boolean
        ) ->
            TasksHostView(
                activity = activity,
                fragment = fragment,
                pagerItems = listOf(
                    TasksTabItem.UpcomingTasks(
                        taskType = TaskType.Upcoming,
                        inEventId = upcomingTasksEventId()
                    ),
                    TasksTabItem.CompletedTasks(
                        taskType = TaskType.Completed,
                        inEventId = completedTasksEventId()
                    ),
                    TasksTabItem.OverdueTasks(
                        taskType = TaskType.Overdue,
                        inEventId = overdueTasksEventId()
                    ),
                    TasksTabItem.StarredTasks(
                        taskType = TaskType.Starred,
                        inEventId = starredTasksEventId()
                    ),
                    TasksTabItem.DelegatedTasks(
                        taskType = TaskType.Delegated,
                        inEventId = delegatedTasksEventId()
                    )
                ),
                hasNavigateBack = hasNavigateBack
            )
        }

        // The bindings do not use showOverdueTasks themselves; it is passed on as the parameter
        // for resolving the feature type that TasksHostBindings expects.
        scoped<AndroidBindings<TasksHostView>> { (
            lifecycleOwner: LifecycleOwner,
            showOverdueTasks: Boolean
        ) ->
            TasksHostBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(showOverdueTasks) },
                sharedFeature = get<SharedFeature>(),
                coordinator = get<Coordinator>()
            )
        }
    }
}

/**
 * Each tab has a fixed event ID, and the five strings are distinct, so a tab can be told apart by
 * its ID.
 */
private fun upcomingTasksEventId() = "event_id:to_upcoming_tasks"

private fun completedTasksEventId() = "event_id:to_completed_tasks"

private fun overdueTasksEventId() = "event_id:to_overdue_tasks"

private fun starredTasksEventId() = "event_id:to_starred_tasks"

private fun delegatedTasksEventId() = "event_id:to_delegated_tasks"
