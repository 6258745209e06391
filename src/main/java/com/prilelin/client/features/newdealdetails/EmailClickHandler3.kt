/*
 * Behaves like EmailClickHandler: the string goes unchanged into EmailClicked on the view's
 * uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class EmailClickHandler3(
    private val view: NewDealDetailsView
) : (String) -> Unit {
    override fun invoke(it: String) = view.uiEvents.accept(UiEvent.EmailClicked(it))
}
