/*
 * Defines the navigation requests that the add/edit custom activity screen emits. Each of the four
 * choose events carries the current selection list plus a non-null outEventId. The back and saved
 * events carry the activity id with an optional outEventId. CloseScreenClicked carries nothing, so
 * one object instance serves every use.
 */
package com.prilelin.client.features.addeditcustomactvity

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AddEditCustomActivityNavigationEvent : NavigationEvent {
    class ChooseContactsClicked(val contacts: List<RelatedContactEntity>, val outEventId: String) :
        AddEditCustomActivityNavigationEvent()
    class ChooseDealsClicked(val deals: List<DealEntity>, val outEventId: String) :
        AddEditCustomActivityNavigationEvent()
    class ChooseUsersClicked(val users: List<UserEntity>, val outEventId: String) :
        AddEditCustomActivityNavigationEvent()
    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) :
        AddEditCustomActivityNavigationEvent()
    /**
     * NavigateBackClicked and ActivitySaved have identical fields, so only the class tells a plain
     * exit from a completed save.
     */
    class NavigateBackClicked(val activityId: String, val outEventId: String?) :
        AddEditCustomActivityNavigationEvent()
    class ActivitySaved(val activityId: String, val outEventId: String?) :
        AddEditCustomActivityNavigationEvent()
    object CloseScreenClicked : AddEditCustomActivityNavigationEvent()
}
