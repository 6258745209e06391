/*
 * Wires the tasks host screen to its feature, the shared feature and the coordinator through the
 * MVICore binder. Feature news is bound at construction and goes two ways: page changes become
 * shared update events, while back, add-task and filter news become navigation events. The view is
 * wired only in setup, where state becomes a view model holding the default page and UI events
 * become wishes. Because the reducer leaves state unchanged, UI events reach the outside only
 * through the news bindings made in init.
 */
package com.prilelin.client.features.tasks

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateTasksSharedEvent

class TasksHostBindings(lifecycleOwner: LifecycleOwner,
                        private val feature: TasksHostFeature,
                        sharedFeature: SharedFeature,
                        coordinator: Coordinator) : AndroidBindings<TasksHostView>(lifecycleOwner) {
    init {
        // Non-page news maps to null, so the shared feature receives only page-change updates
        // carrying the page's inEventId.
        binder.bind(feature.news to sharedFeature using { news: TasksHostFeature.News ->
            when (news) {
                is TasksHostFeature.News.PageChanged -> UpdateTasksSharedEvent(news.inEventId)
                else -> null
            }
        })

        // PageChanged news falls to null here, so page changes never reach the coordinator.
        binder.bind(feature.news to coordinator using { news: TasksHostFeature.News ->
            when (news) {
                TasksHostFeature.News.BackClicked -> TasksHostNavigationEvent.BackClicked
                is TasksHostFeature.News.AddNewTaskClicked -> TasksHostNavigationEvent.AddNewTaskClicked(news.inEventId)
                is TasksHostFeature.News.ShowFilterClicked -> TasksHostNavigationEvent.ShowFilterClicked(news.inEventId)
                else -> null
            }
        })
    }

    override fun setup(view: TasksHostView) = with(binder) {
        binder.bind(feature to view using { state: TasksHostFeature.State ->
            TasksHostView.ViewModel(defaultPage = state.defaultPage)
        })

        // This when covers the four UI events with no else branch, so a new event type must be
        // given a wish here.
        binder.bind(view to feature using { uiEvent: TasksHostView.UiEvent -> when (uiEvent) {
            TasksHostView.UiEvent.BackClicked -> TasksHostFeature.Wish.NavigateBack
            is TasksHostView.UiEvent.AddNewTaskClicked -> TasksHostFeature.Wish.AddNewTask(currentItem = uiEvent.currentItem)
            is TasksHostView.UiEvent.ShowFilterClicked -> TasksHostFeature.Wish.ShowFilter(uiEvent.currentItem)
            is TasksHostView.UiEvent.PageChanged -> TasksHostFeature.Wish.ChangePage(uiEvent.currentItem)
        } })
    }
}
