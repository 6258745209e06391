/*
 * Defines the navigation actions the call details screen can emit, one subclass per user action,
 * each carrying the ids its destination needs. Because the class is sealed, a when over these
 * events can be exhaustive.
 */
package com.prilelin.client.features.calldetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

sealed class CallDetailsNavigationEvent : NavigationEvent {
    class LogCallClicked(
        val phoneNumber: String,
        val contact: RelatedContactEntity?
    ) : CallDetailsNavigationEvent()

    class ShowContactClicked(
        val contactId: String,
        val outEventId: String
    ) : CallDetailsNavigationEvent()

    class ShowDealClicked(val activityId: String) : CallDetailsNavigationEvent()
    class ShowNewDealClicked(val activityId: String) : CallDetailsNavigationEvent()
    /**
     * The out-event id is required here, but the in-event id may be null.
     */
    class EditClicked(
        val activityId: String,
        val outEventId: String,
        val inEventId: String?
    ) : CallDetailsNavigationEvent()

    /**
     * Back carries no data, so a single object serves every instance.
     */
    object BackClicked : CallDetailsNavigationEvent()
}
