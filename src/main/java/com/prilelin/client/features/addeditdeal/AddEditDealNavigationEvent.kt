/*
 * Defines the closed set of navigation requests the add/edit deal screen can emit. Because the
 * class is sealed, a `when` over it can be checked for exhaustiveness. The three choose events
 * carry the current selection together with a required outEventId.
 */
package com.prilelin.client.features.addeditdeal

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class AddEditDealNavigationEvent : NavigationEvent {
    class ChooseContactClicked(val contact: RelatedContactEntity?, val outEventId: String) :
        AddEditDealNavigationEvent()

    class ChooseContactsClicked(val contacts: List<RelatedContactEntity>, val outEventId: String) :
        AddEditDealNavigationEvent()

    class ChooseUsersClicked(val users: List<UserEntity>, val outEventId: String) :
        AddEditDealNavigationEvent()

    /**
     * Unlike the choose events, the save and back events allow a null outEventId.
     */
    class DealSaved(val activityId: String, val outEventId: String?) : AddEditDealNavigationEvent()

    class NavigateBackClicked(val activityId: String, val outEventId: String?) : AddEditDealNavigationEvent()

    object CloseScreenClicked : AddEditDealNavigationEvent()
    object WorkflowToDealConverted : AddEditDealNavigationEvent()
}
