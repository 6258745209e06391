/*
 * Behaves like InteractionsClickHandler, sending InteractionsClicked into the view's uiEvents on
 * each call.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class InteractionsClickHandler4(
    private val view: NewDealDetailsView
) : () -> Unit {
    override fun invoke() = view.uiEvents.accept(UiEvent.InteractionsClicked)
}
