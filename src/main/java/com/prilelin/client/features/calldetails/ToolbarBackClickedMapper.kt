/*
 * Turns a toolbar back click into the BackClicked UI event.
 */
package com.prilelin.client.features.calldetails

private object ToolbarBackClickedMapper : (Unit) -> CallDetailsView.UiEvent.BackClicked {
    override fun invoke(unit: Unit) = CallDetailsView.UiEvent.BackClicked
}
