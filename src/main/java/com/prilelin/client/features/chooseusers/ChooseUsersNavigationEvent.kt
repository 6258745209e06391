/*
 * Navigation events of the user chooser: a bare BackClicked, or UsersChosen carrying the chosen
 * users, possibly none.
 */
package com.prilelin.client.features.chooseusers

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.UserEntity

sealed class ChooseUsersNavigationEvent : NavigationEvent {

    object BackClicked : ChooseUsersNavigationEvent()

    class UsersChosen(val users: List<UserEntity>) : ChooseUsersNavigationEvent()
}
