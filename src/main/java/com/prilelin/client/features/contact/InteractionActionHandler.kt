/*
 * Maps each quick action in the interactions list to a UI event with no data, sent through the
 * view's uiEvents stream. Because the when is the return expression, it must cover every
 * InteractionActionEvents value, so a new action needs a branch here.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.recyclerview.InteractionActionEvents
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class InteractionActionHandler(private val view: ContactView) : (InteractionActionEvents) -> Unit {
    override fun invoke(event: InteractionActionEvents) = when (event) {
        InteractionActionEvents.AddNote -> view.uiEvents.accept(UiEvent.AddNoteClicked)
        InteractionActionEvents.ScheduleActivity -> view.uiEvents.accept(UiEvent.ScheduleActivityClicked)
        // LogCall is reported as LogActivityClicked, so the event name differs from the action
        // name.
        InteractionActionEvents.LogCall -> view.uiEvents.accept(UiEvent.LogActivityClicked)
        // AddMessage opens the send-message menu, whose first entry sends an e-mail.
        InteractionActionEvents.AddMessage -> view.uiEvents.accept(UiEvent.SendMessageMenuClicked)
        InteractionActionEvents.AddDeal -> view.uiEvents.accept(UiEvent.AddDealClicked)
    }
}
