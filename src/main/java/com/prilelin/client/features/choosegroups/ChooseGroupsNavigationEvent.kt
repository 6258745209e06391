/*
 * Navigation events of the group chooser: a bare BackClicked, or GroupsChosen carrying the chosen
 * groups.
 */
package com.prilelin.client.features.choosegroups

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.UsersGroupEntity

sealed class ChooseGroupsNavigationEvent : NavigationEvent {

    object BackClicked : ChooseGroupsNavigationEvent()

    class GroupsChosen(val groups: List<UsersGroupEntity>) : ChooseGroupsNavigationEvent()
}
