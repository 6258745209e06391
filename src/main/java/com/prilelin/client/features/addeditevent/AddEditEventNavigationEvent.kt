/*
 * Navigation events the add/edit event screen emits to a NavigationEvent handler. The choose and
 * custom-repetition events always carry a non-null outEventId. Back and saved events carry the
 * activity id and a nullable outEventId.
 */
package com.prilelin.client.features.addeditevent

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

sealed class AddEditEventNavigationEvent : NavigationEvent {
    class ChooseContactsClicked(
        val contacts: List<RelatedContactEntity>,
        val outEventId: String
    ) : AddEditEventNavigationEvent()

    class ChooseDealsClicked(
        val deals: List<DealEntity>,
        val outEventId: String
    ) : AddEditEventNavigationEvent()

    class CustomRepetitionClicked(val outEventId: String) : AddEditEventNavigationEvent()
    class NavigateBackClicked(
        val activityId: String,
        val outEventId: String?
    ) : AddEditEventNavigationEvent()

    /**
     * A singleton, since closing the screen carries no data.
     */
    object CloseScreenClicked : AddEditEventNavigationEvent()
    class EventSaved(
        val activityId: String,
        val outEventId: String?
    ) : AddEditEventNavigationEvent()
}
