/*
 * Maps a Unit click signal to the OptionsMenuClicked UI event, always returning the same
 * singleton.
 */
package com.prilelin.client.features.eventdetails

import kotlin.Unit

internal object MoreOptionsClickMapper : (Unit) -> EventDetailsView.UiEvent.OptionsMenuClicked {
    override fun invoke(it: Unit): EventDetailsView.UiEvent.OptionsMenuClicked {
        return EventDetailsView.UiEvent.OptionsMenuClicked
    }
}
