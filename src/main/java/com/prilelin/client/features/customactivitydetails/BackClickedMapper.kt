/*
 * Turns a Unit click signal into the BackClicked UI event, ignoring its input.
 */
package com.prilelin.client.features.customactivitydetails

private object BackClickedMapper : (Unit) -> CustomActivityDetailsView.UiEvent.BackClicked {

    override fun invoke(it: Unit) = CustomActivityDetailsView.UiEvent.BackClicked
}
