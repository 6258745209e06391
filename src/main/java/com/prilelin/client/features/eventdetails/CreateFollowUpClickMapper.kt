package com.prilelin.client.features.eventdetails

import kotlin.Unit

internal object CreateFollowUpClickMapper : (Unit) -> EventDetailsView.UiEvent
    .CreateFollowUpClicked {
    // Every click yields the same CreateFollowUpClicked value.
    override fun invoke(it: Unit): EventDetailsView.UiEvent.CreateFollowUpClicked {
        return EventDetailsView.UiEvent.CreateFollowUpClicked
    }
}
