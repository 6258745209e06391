/*
 * Wraps the given string unchanged in ChooseUserClicked and sends it into the view's uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class ChooseUserHandler(
    private val view: NewDealDetailsView
) : (String) -> Unit {
    override fun invoke(it: String) =
        view.uiEvents.accept(UiEvent.ChooseUserClicked(it))
}
