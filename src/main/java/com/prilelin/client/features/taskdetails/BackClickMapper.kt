/*
 * Turns a Unit signal into the single back-click UI event.
 */
package com.prilelin.client.features.taskdetails

internal object BackClickMapper : (Unit) -> TaskDetailsView.UiEvent.BackClicked {
    override fun invoke(unit: Unit) = TaskDetailsView.UiEvent.BackClicked
}
