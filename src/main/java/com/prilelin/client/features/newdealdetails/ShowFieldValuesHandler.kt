/*
 * Wraps the given string unchanged in ShowFieldValuesClicked and sends it into the view's
 * uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class ShowFieldValuesHandler(
    private val view: NewDealDetailsView
) : (String) -> Unit {
    override fun invoke(it: String) =
        view.uiEvents.accept(UiEvent.ShowFieldValuesClicked(it))
}
