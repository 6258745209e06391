/*
 * Turns an activity interaction on the contact screen into one typed UI event on the view's
 * uiEvents stream. The when picks a single event for each InteractionEventType. Every event
 * carries the activity id, nested id and activity type exactly as received. Only the complete and
 * uncomplete cases also carry a timestamp.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.ui.ContactInteractionsView.InteractionEventType
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class ActivityEventHandler(private val view: ContactView) :
    (String, String, ActivityType, InteractionEventType) -> Unit {
    override fun invoke(
        activityId: String,
        nestedActivityId: String,
        activityType: ActivityType,
        eventType: InteractionEventType
    ) {
        when (eventType) {
            InteractionEventType.ShowMenu -> view.uiEvents.accept(UiEvent.ActivityOptionsMenuClicked(
                activityId,
                nestedActivityId,
                activityType
            ))
            InteractionEventType.View -> view.uiEvents.accept(UiEvent.ShowActivityClicked(
                activityId,
                nestedActivityId,
                activityType
            ))
            // The time comes from getCurrentIsoDateTime at dispatch, so the event holds the moment
            // of the tap rather than a time chosen later.
            InteractionEventType.Complete -> view.uiEvents.accept(UiEvent.CompleteActivityClicked(
                activityId,
                nestedActivityId,
                activityType,
                getCurrentIsoDateTime()
            ))
            // Uncompleting is stamped with the current time as well, the same way Complete is.
            InteractionEventType.UnComplete -> view.uiEvents.accept(UiEvent.UnCompleteActivityClicked(
                activityId,
                nestedActivityId,
                activityType,
                getCurrentIsoDateTime()
            ))
            InteractionEventType.MarkAsImportant -> view.uiEvents.accept(UiEvent.MarkAsImportantActivityClicked(
                activityId,
                nestedActivityId,
                activityType
            ))
            InteractionEventType.UnMarkAsImportant -> view.uiEvents.accept(UiEvent.UnMarkAsImportantActivityClicked(
                activityId,
                nestedActivityId,
                activityType
            ))
        }
    }
}
