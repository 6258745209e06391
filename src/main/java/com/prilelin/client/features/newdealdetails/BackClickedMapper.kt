/*
 * Maps any Unit signal to the constant BackClicked UI event.
 */
package com.prilelin.client.features.newdealdetails

internal object BackClickedMapper : (Unit)->NewDealDetailsView.UiEvent.BackClicked {
    override fun invoke(it: Unit) = NewDealDetailsView.UiEvent.BackClicked
}
