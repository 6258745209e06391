/*
 * Forwards an unlink action on a related contact to the view's uiEvents as UnlinkContactClicked
 * carrying that contact.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class LinkedContactUnlinkHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.UnlinkContactClicked(contact))
    }
}
