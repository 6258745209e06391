/*
 * Forwards a link action on an existing related contact to the view's uiEvents as
 * LinkContactClicked carrying that contact.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class ExistingLinkHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.LinkContactClicked(contact))
    }
}
