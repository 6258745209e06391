/*
 * Lists the closed set of navigation events the deal details screen can emit, each of them a
 * NavigationEvent. Because the class is sealed, a when over these events can be exhaustive. Every
 * event except BackClicked carries an outEventId.
 */
package com.prilelin.client.features.dealdetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity

sealed class DealDetailsNavigationEvent : NavigationEvent {
    /**
     * Has no payload, so it is a single shared object.
     */
    object BackClicked : DealDetailsNavigationEvent()
    class AddCallClicked(val deal: DealEntity, val outEventId: String) : DealDetailsNavigationEvent()
    /**
     * This is the only Add event that carries no deal.
     */
    class AddMessageClicked(val outEventId: String) : DealDetailsNavigationEvent()
    class AddEventClicked(val deal: DealEntity, val outEventId: String) : DealDetailsNavigationEvent()
    class AddNoteClicked(val deal: DealEntity, val outEventId: String) : DealDetailsNavigationEvent()
    class AddTaskClicked(val deal: DealEntity, val isCompleted: Boolean, val description: String?, val outEventId: String)
        : DealDetailsNavigationEvent()

    class AddCustomActivityClicked(
            val deal: DealEntity,
            val typeId: String,
            val isCompleted: Boolean,
            val outEventId: String
    ) : DealDetailsNavigationEvent()


    class ShowContactClicked(val contactId: String, val outEventId: String) : DealDetailsNavigationEvent()

    /**
     * Carries the activity id instead of a deal, and its inEventId may be null.
     */
    class EditClicked(val activityId: String, val outEventId: String, val inEventId: String?)
        : DealDetailsNavigationEvent()
}
