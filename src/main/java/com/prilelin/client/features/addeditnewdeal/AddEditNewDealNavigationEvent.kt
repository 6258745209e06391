/*
 * The sealed class limits the add/edit deal screen's navigation requests to the subclasses
 * declared here, so a when over it can cover every case without an else branch.
 */
package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AddEditNewDealNavigationEvent : NavigationEvent {
    /**
     * Back navigation and DealSaved carry the activity id and a nullable outEventId.
     */
    class NavigateBackClicked(val activityId: String, val outEventId: String?) : AddEditNewDealNavigationEvent()
    /**
     * Objects carry no data and are shared singletons.
     */
    object CloseScreenClicked : AddEditNewDealNavigationEvent()
    /**
     * Chooser events pass the current selection with an outEventId that must not be null.
     */
    class ChooseUsersClicked(val users: List<UserEntity>, val outEventId: String) : AddEditNewDealNavigationEvent()
    class ChooseContactsClicked(val contacts: List<RelatedContactEntity>, val outEventId: String) : AddEditNewDealNavigationEvent()
    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) : AddEditNewDealNavigationEvent()
    object WorkflowToDealConverted : AddEditNewDealNavigationEvent()
    class DealSaved(val activityId: String, val outEventId: String?) : AddEditNewDealNavigationEvent()
}
