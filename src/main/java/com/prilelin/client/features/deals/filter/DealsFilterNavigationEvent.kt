/*
 * Navigation events raised by the filter screen. The two choose events carry the current selection
 * plus an outEventId string; users may be null, tags may not.
 */
package com.prilelin.client.features.deals.filter

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class DealsFilterNavigationEvent : NavigationEvent {
    object BackClicked : DealsFilterNavigationEvent()
    class ChooseAssignedToClicked(val users: List<UserEntity>?, val outEventId: String) :
        DealsFilterNavigationEvent()
    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) :
        DealsFilterNavigationEvent()
}
