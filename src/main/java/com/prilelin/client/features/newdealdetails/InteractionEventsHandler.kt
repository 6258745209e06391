/*
 * Maps each interaction action event to one UI event and sends it into the view's uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class InteractionEventsHandler(
    private val view: NewDealDetailsView
) : (InteractionActionEvents) -> Unit {
    override fun invoke(event: InteractionActionEvents) {
        view.uiEvents.accept(
            when (event) {
                InteractionActionEvents.AddNote -> UiEvent.AddNoteClicked
                InteractionActionEvents.ScheduleActivity -> UiEvent.ScheduleActivityClicked
                InteractionActionEvents.LogActivity -> UiEvent.LogActivityClicked
                InteractionActionEvents.AddMessage -> UiEvent.AddMessageClicked
                // Only AddFile carries data: it passes the view's registryOwner, read when the
                // event is handled rather than when the handler is built.
                InteractionActionEvents.AddFile -> UiEvent.AttachFileClicked(view.registryOwner)
            }
        )
    }
}
