/*
 * Forwards a tap on an existing related contact to the view's uiEvents as a ContactClicked event
 * carrying that contact.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class ExistingContactClickHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.ContactClicked(contact))
    }
}
