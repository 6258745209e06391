/*
 * Turns each Unit signal into the one TrackingClicked UI event object.
 */
package com.prilelin.client.features.addmessage

object TrackingClickedMapper : (Unit) -> AddMessageView.UiEvent.TrackingClicked {
    override fun invoke(unit: Unit): AddMessageView.UiEvent.TrackingClicked = AddMessageView.UiEvent.TrackingClicked
}
