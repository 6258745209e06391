/*
 * Connects the group chooser's feature to its view, the shared event bus and the coordinator.
 * Chosen groups go out both as a shared event under outEventId and as a navigation event. Going
 * back travels only as navigation. setup maps state to rows and UI events to wishes.
 */
package com.prilelin.client.features.choosegroups

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseGroupsSharedEvent

class ChooseGroupsBindings(
    owner: LifecycleOwner,
    private val feature: ChooseGroupsFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ChooseGroupsView>(owner) {

    init {
        // BackClicked maps to null, so it yields no shared event.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is ChooseGroupsFeature.News.GroupsChosen -> ChooseGroupsSharedEvent(eventId = outEventId, groups = it.groups)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            when (it) {
                ChooseGroupsFeature.News.BackClicked -> ChooseGroupsNavigationEvent.BackClicked
                is ChooseGroupsFeature.News.GroupsChosen -> ChooseGroupsNavigationEvent.GroupsChosen(it.groups)
            }
        })
    }

    override fun setup(view: ChooseGroupsView) {
        // A row is marked selected when a chosen group has its groupId. isEmpty shows only after
        // loading ends with no groups.
        binder.bind(feature to view using { state ->
            ChooseGroupsView.ViewModel(
                items = state.allGroups.map { group ->
                    ChooseGroupsView.GroupItem(group, state.groups.any { it.groupId == group.groupId })
                },
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.allGroups.isEmpty(),
                error = state.error
            )
        })

        // Each UI event maps to one wish. GroupClicked keeps the row's isSelected flag, and the
        // actor reads true as a request to take the group out.
        binder.bind(view to feature using {
            when (it) {
                ChooseGroupsView.UiEvent.BackClicked -> ChooseGroupsFeature.Wish.NavigateBack
                ChooseGroupsView.UiEvent.DoneClicked -> ChooseGroupsFeature.Wish.SaveSelection
                is ChooseGroupsView.UiEvent.GroupClicked -> ChooseGroupsFeature.Wish.ChooseGroup(it.group, it.isSelected)
            }
        })
    }
}
