/*
 * Connects the tasks filter feature to a shared event channel, the navigation coordinator and its
 * view. Results sent to the `inEventId` channel become feature wishes that set the assignee or
 * tags. `FilterUpdated` news is republished on the `outEventId` channel, and navigation news is
 * turned into coordinator events. The channel and navigation bindings are made at construction,
 * while the view's two-way binding is added only once `setup` receives a view.
 */
package com.prilelin.client.features.tasks.filter

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTasksFilterShareEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

class TasksFilterBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: TasksFilterFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<TasksFilterView>(lifecycleOwner) {
    init {
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, receivedEvent ->
            when (receivedEvent) {
                is ChooseUsersSharedEvent ->
                    receivedEvent.users.firstOrNull()?.let {
                        feature.accept(TasksFilterFeature.Wish.ChangeAssignedTo(it))
                    }

                is ChooseTagsSharedEvent -> {
                    feature.accept(
                        TasksFilterFeature.Wish.ChangeTaggedWith(receivedEvent.tags)
                    )
                }

                else -> {}
            }
        }

        binder.bind(
            feature.news to sharedFeature using { news ->
                (news as? TasksFilterFeature.News.FilterUpdated)?.let {
                    // Other news maps to null, which the binder does not pass on.
                    UpdateTasksFilterShareEvent(outEventId, it.filter)
                }
            }
        )

        binder.bind(
            feature.news to coordinator using { news ->
                when {
                    news == TasksFilterFeature.News.BackClicked ->
                        TasksFilterNavigationEvent.BackClicked
                    // Passing `inEventId` makes the chooser screen reply on the channel the
                    // listener above reads.
                    news is TasksFilterFeature.News.ChooseAssignedToClicked ->
                        TasksFilterNavigationEvent.ChooseAssignedToClicked(news.user, inEventId)
                    // The current tags go along so the chooser can show them as selected.
                    news is TasksFilterFeature.News.ChooseTaggedWithClicked ->
                        TasksFilterNavigationEvent.ChooseTaggedWithClicked(news.tags, inEventId)
                    else -> null
                }
            }
        )
    }

    override fun setup(view: TasksFilterView) {
        binder.bind(
            feature to view using { state ->
                TasksFilterView.ViewModel(
                    state.users.find { it.userId == state.filter?.assignedTo },
                    state.filter?.taggedWith.orEmpty(),
                    state.isLoading,
                    state.error
                )
            }
        )
        binder.bind(
            view to feature using { event ->
                when (event) {
                    TasksFilterView.UiEvent.BackClicked -> TasksFilterFeature.Wish.CloseScreen
                    TasksFilterView.UiEvent.AssignedToClicked ->
                        TasksFilterFeature.Wish.ChooseAssignedTo
                    TasksFilterView.UiEvent.TaggedWithClicked ->
                        TasksFilterFeature.Wish.ChooseTaggedWith
                }
            }
        )
    }
}
