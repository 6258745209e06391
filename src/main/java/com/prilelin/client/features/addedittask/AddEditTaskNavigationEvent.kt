/*
 * Defines the closed set of navigation requests the add/edit task screen can emit, each one a
 * NavigationEvent. Because the class is sealed, a when over these events can cover every case
 * without an else branch.
 */
package com.prilelin.client.features.addedittask

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AddEditTaskNavigationEvent : NavigationEvent {
    object CloseScreenClicked : AddEditTaskNavigationEvent()
    /**
     * Carries the saved activity's id, and outEventId may be null here, unlike in the chooser
     * events below.
     */
    class TaskSaved(val activityId: String, val outEventId: String?) : AddEditTaskNavigationEvent()
    class NavigateBackClicked(val activityId: String, val outEventId: String?) :
        AddEditTaskNavigationEvent()

    /**
     * Each chooser event passes the current selection along with a non-null outEventId.
     */
    class ChooseUsersClicked(val users: List<UserEntity>, val outEventId: String) :
        AddEditTaskNavigationEvent()

    class ChooseContactsClicked(
        val contacts: List<RelatedContactEntity>,
        val outEventId: String
    ) : AddEditTaskNavigationEvent()

    class ChooseDealsClicked(val deals: List<DealEntity>, val outEventId: String) :
        AddEditTaskNavigationEvent()

    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) :
        AddEditTaskNavigationEvent()
}
