/*
 * Defines, as one sealed hierarchy of NavigationEvent, every navigation request the add/edit call
 * screen can raise, so a `when` over it can be exhaustive. The Choose* events carry the current
 * selection, and the last two carry an activity id.
 */
package com.prilelin.client.features.addeditcall

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AddEditCallNavigationEvent : NavigationEvent {
    object CloseScreenClicked : AddEditCallNavigationEvent()
    /**
     * Each Choose* event pairs the currently selected items with a non-null outEventId.
     */
    class ChooseContactsClicked(val contacts: List<RelatedContactEntity>,
                                val outEventId: String) : AddEditCallNavigationEvent()
    class ChooseUsersClicked(val users: List<UserEntity>,
                             val outEventId: String) : AddEditCallNavigationEvent()
    class ChooseDealsClicked(val deals: List<DealEntity>,
                             val outEventId: String) : AddEditCallNavigationEvent()
    class ChooseTagsClicked(val tags: List<TagEntity>,
                             val outEventId: String) : AddEditCallNavigationEvent()

    /**
     * Unlike the Choose* events, these two carry the activity's id, and their outEventId may be
     * null.
     */
    class NavigateBackClicked(val activityId: String, val outEventId: String?) : AddEditCallNavigationEvent()
    class CallSaved(val activityId: String, val outEventId: String?) : AddEditCallNavigationEvent()
}
