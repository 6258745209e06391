/*
 * Navigation events the agenda filter screen can emit: closing it, or opening a tag or user
 * chooser with a list and an event id.
 */
package com.prilelin.client.features.agenda.filter

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AgendaFilterNavigationEvent : NavigationEvent {

    object CloseScreenClicked : AgendaFilterNavigationEvent()

    /**
     * Each chooser event carries the list together with its own event id.
     */
    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) : AgendaFilterNavigationEvent()

    class ChooseUsersClicked(val users: List<UserEntity>, val outEventId: String) : AgendaFilterNavigationEvent()
}
