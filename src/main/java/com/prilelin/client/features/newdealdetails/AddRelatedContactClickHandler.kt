/*
 * Sends AddRelatedContactClicked to the view's uiEvents; the item argument is ignored, so every
 * item gives the same event.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class AddRelatedContactClickHandler(
    private val view: NewDealDetailsView
) : (DealRelatedContactsItem) -> Unit {
    override fun invoke(it: DealRelatedContactsItem) =
        view.uiEvents.accept(UiEvent.AddRelatedContactClicked)
}
