/*
 * Forwards a tap on a related-contacts list item to the view as AddRelatedContactClicked, ignoring
 * the item.
 */
package com.prilelin.client.features.newdealdetails

internal class AddRelatedContactHandler(val view: NewDealDetailsView): (DealRelatedContactsItem)->Unit {
    override fun invoke(it: DealRelatedContactsItem) {
        view.uiEvents.accept(
            NewDealDetailsView.UiEvent.AddRelatedContactClicked
        )
    }
}
