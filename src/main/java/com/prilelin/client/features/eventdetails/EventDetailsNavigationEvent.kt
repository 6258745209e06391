/*
 * Navigation requests the event-details screen can raise as NavigationEvent. Because the class is
 * sealed, a when over them can be exhaustive.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

sealed class EventDetailsNavigationEvent : NavigationEvent {
    /**
     * A singleton object, since going back carries no data.
     */
    object BackClicked : EventDetailsNavigationEvent()
    /**
     * Unlike the other subtypes, this one carries both a required outEventId and an optional
     * inEventId.
     */
    class EditClicked(val activityId: String, val outEventId: String, val inEventId: String?) : EventDetailsNavigationEvent()
    class ShowLiveProfileClicked(val email: String, val outEventId: String) : EventDetailsNavigationEvent()
    class ShowContactClicked(val contactId: String, val outEventId: String) : EventDetailsNavigationEvent()
    class ShowDealClicked(val activityId: String) : EventDetailsNavigationEvent()
    class ShowNewDealClicked(val activityId: String) : EventDetailsNavigationEvent()
    class CreateFollowUpClicked(val name: String, val contacts: List<RelatedContactEntity>, val outEventId: String) : EventDetailsNavigationEvent()
    class ShowMeetingNotesClicked(val meetingNotes: String, val outEventId: String) : EventDetailsNavigationEvent()
}
