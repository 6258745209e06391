/*
 * Takes no arguments and sends InteractionsClicked, the event ShowActivities also maps to, into
 * uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class InteractionsClickHandler(
    private val view: NewDealDetailsView
) : () -> Unit {
    override fun invoke() = view.uiEvents.accept(UiEvent.InteractionsClicked)
}
