/*
 * Turns each Unit signal into the one BackClicked UI event object.
 */
package com.prilelin.client.features.addmessage

object BackClickedMapper : (Unit) -> AddMessageView.UiEvent.BackClicked {
    override fun invoke(unit: Unit): AddMessageView.UiEvent.BackClicked =
        AddMessageView.UiEvent.BackClicked
}
