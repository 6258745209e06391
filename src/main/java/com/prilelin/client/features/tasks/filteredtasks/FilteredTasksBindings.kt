/*
 * Connects FilteredTasksFeature to its view, the navigation coordinator and the shared event bus
 * through MVICore binder connections. Shared events that arrive under inEventId make the feature
 * reload its tasks. Feature news becomes either a navigation event or an outgoing
 * UpdateTasksSharedEvent tagged with outEventId. The connections made in init exist from
 * construction. The connections to the view exist only once setup is called with a view.
 */
package com.prilelin.client.features.tasks.filteredtasks

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTasksSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.tasks.TaskItem

internal class FilteredTasksBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: FilteredTasksFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<FilteredTasksView>(lifecycleOwner) {

    init {
        // The listener is tied to lifecycleOwner. Any event other than a task update or an
        // activity deletion maps to null, and ?.let then skips feature::accept, so nothing is
        // sent.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateTaskSharedEvent -> FilteredTasksFeature.Wish.LoadTasks
                is DeleteActivitySharedEvent -> FilteredTasksFeature.Wish.LoadTasks
                else -> null
            }?.let(feature::accept)
        }

        // The same news stream feeds two binders, this one and the shared-feature one below. A
        // null result means the item is not forwarded, so each news case reaches only one of the
        // two consumers.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is FilteredTasksFeature.News.ShowTaskClicked -> FilteredTasksNavigationEvent.ShowTaskClicked(news.task, inEventId)
                FilteredTasksFeature.News.BackClicked -> FilteredTasksNavigationEvent.BackClicked
                FilteredTasksFeature.News.TasksUpdated -> null
            }
        })

        // Only TasksUpdated passes through here. It is re-sent under outEventId, so it reaches
        // listeners of that id rather than this screen's own inEventId channel.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                FilteredTasksFeature.News.TasksUpdated -> UpdateTasksSharedEvent(outEventId)
                else -> null
            }
        })
    }

    /**
     * This is called with the view. The state-to-ViewModel and UI-event-to-wish connections are
     * created here rather than in init.
     */
    override fun setup(view: FilteredTasksView) {
        binder.bind(feature to view using { state ->
            FilteredTasksView.ViewModel(
                items = state.tasks.map { TaskItem(it.id, it) },
                groupType = state.groupType,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                areAllDataLoaded = state.areAllDataLoaded,
                error = state.error
            )
        })

        // The when has no else branch, so every UiEvent subtype must map to a wish. Adding a new
        // UiEvent requires a case here.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is FilteredTasksView.UiEvent.CompleteTaskClicked -> FilteredTasksFeature.Wish.CompleteTask(uiEvent.task, uiEvent.completeTime)
                is FilteredTasksView.UiEvent.UncompleteTaskClicked -> FilteredTasksFeature.Wish.UncompleteTask(uiEvent.task, uiEvent.completeTime)
                is FilteredTasksView.UiEvent.FavoriteTaskClicked -> FilteredTasksFeature.Wish.MarkTaskAsImportant(uiEvent.task)
                is FilteredTasksView.UiEvent.UnfavoriteTaskClicked -> FilteredTasksFeature.Wish.UnmarkTaskAsImportant(uiEvent.task)
                is FilteredTasksView.UiEvent.TaskClicked -> FilteredTasksFeature.Wish.ShowTask(uiEvent.task)
                FilteredTasksView.UiEvent.LoadMoreRequested -> FilteredTasksFeature.Wish.LoadMoreTasks
                FilteredTasksView.UiEvent.BackClicked -> FilteredTasksFeature.Wish.NavigateBack
            }
        })
    }
}
