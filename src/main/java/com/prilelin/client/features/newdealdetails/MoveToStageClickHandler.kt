/*
 * Takes no arguments and sends MoveToStageClicked into the view's uiEvents each time it is
 * invoked.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class MoveToStageClickHandler(
    private val view: NewDealDetailsView
) : () -> Unit {
    override fun invoke() = view.uiEvents.accept(UiEvent.MoveToStageClicked)
}
