/*
 * Navigation events raised by the tasks filter screen; the choose events carry tags or a user
 * together with an outEventId.
 */
package com.prilelin.client.features.tasks.filter

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class TasksFilterNavigationEvent : NavigationEvent {
    /**
     * A single shared instance with no data.
     */
    object BackClicked : TasksFilterNavigationEvent()

    class ChooseTaggedWithClicked(
        val tags: List<TagEntity>,
        val outEventId: String
    ) : TasksFilterNavigationEvent()

    class ChooseAssignedToClicked(
        val user: UserEntity,
        val outEventId: String
    ) : TasksFilterNavigationEvent()
}
