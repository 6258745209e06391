/*
 * Forwards a tap on the linked contact to the view's uiEvents as ContactClicked, the same event
 * that existing-contact taps emit.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class LinkedContactClickHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.ContactClicked(contact))
    }
}
