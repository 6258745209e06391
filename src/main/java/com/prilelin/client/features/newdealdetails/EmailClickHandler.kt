/*
 * Wraps the given string unchanged in EmailClicked and sends it into the view's uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class EmailClickHandler(
    private val view: NewDealDetailsView
) : (String) -> Unit {
    override fun invoke(it: String) =
        view.uiEvents.accept(UiEvent.EmailClicked(it))
}
