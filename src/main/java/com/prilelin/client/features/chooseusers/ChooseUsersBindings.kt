/*
 * Connects the user chooser's feature to its view, the shared event bus and the coordinator. A
 * chosen list goes out both as a shared event under outEventId and as a navigation event; going
 * back travels only as navigation. setup builds rows from the state, adding an unassigned row on
 * top when the state allows it, and maps UI events to wishes.
 */
package com.prilelin.client.features.chooseusers

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent

class ChooseUsersBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChooseUsersFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ChooseUsersView>(lifecycleOwner) {

    init {
        // BackClicked maps to null, so it yields no shared event.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is ChooseUsersFeature.News.UsersChosen -> ChooseUsersSharedEvent(eventId = outEventId, users = it.users)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            when (it) {
                ChooseUsersFeature.News.BackClicked -> ChooseUsersNavigationEvent.BackClicked
                is ChooseUsersFeature.News.UsersChosen -> ChooseUsersNavigationEvent.UsersChosen(it.users)
            }
        })
    }

    override fun setup(view: ChooseUsersView) {
        binder.bind(feature to view using { state ->
            // The unassigned row comes first and is selected while no user is chosen.
            val unassigned = if (state.hasUnassigned && !state.isLoading) {
                listOf(ChooseUsersView.UserItem(null, state.users.isEmpty()))
            } else emptyList()
            // A row is selected when a chosen user has its userId. isEmpty also needs no
            // unassigned row: with hasUnassigned set and no users, the list still has one row and
            // the empty view stays hidden. While loading, the unassigned row is left out.
            ChooseUsersView.ViewModel(
                items = unassigned + state.allUsers.map { user ->
                    ChooseUsersView.UserItem(user, state.users.any { it.userId == user.userId })
                },
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.allUsers.isEmpty() && !state.hasUnassigned,
                error = state.error
            )
        })

        // UserClicked keeps the row's isSelected flag, and the actor reads true as a request to
        // take the user out.
        binder.bind(view to feature using {
            when (it) {
                ChooseUsersView.UiEvent.BackClicked -> ChooseUsersFeature.Wish.NavigateBack
                ChooseUsersView.UiEvent.DoneClicked -> ChooseUsersFeature.Wish.SaveSelection
                is ChooseUsersView.UiEvent.UserClicked -> ChooseUsersFeature.Wish.ChooseUser(it.user, it.isSelected)
            }
        })
    }
}
