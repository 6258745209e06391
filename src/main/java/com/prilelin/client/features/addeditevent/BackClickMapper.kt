/*
 * Maps any Unit emission to the single BackClicked UI event object.
 */
package com.prilelin.client.features.addeditevent

object BackClickMapper : (Unit) -> AddEditEventView.UiEvent.BackClicked {

    override fun invoke(v: Unit): AddEditEventView.UiEvent.BackClicked = AddEditEventView.UiEvent.BackClicked
}
