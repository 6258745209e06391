/*
 * Maps an activity interaction to a UI event on the view's uiEvents stream using the same dispatch
 * as ActivityEventHandler, so any change to one mapping has to be mirrored in the other. Each
 * InteractionEventType produces exactly one event carrying the activity id, nested id and activity
 * type. Complete and UnComplete also attach the current ISO date-time.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.ui.ContactInteractionsView.InteractionEventType
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class ActivityEventItemHandler(private val view: ContactView) :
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
            // The timestamp is read when the handler runs, so the event records when the user
            // tapped Complete.
            InteractionEventType.Complete -> view.uiEvents.accept(UiEvent.CompleteActivityClicked(
                activityId,
                nestedActivityId,
                activityType,
                getCurrentIsoDateTime()
            ))
            // UnComplete is stamped in the same way, so both directions carry the time of the
            // action.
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
