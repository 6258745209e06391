/*
 * Forwards selection of a suggested contact as LinkContactClicked on the view's uiEvents, so
 * selecting emits the same event as SuggestionLinkHandler.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class SuggestionSelectHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.LinkContactClicked(contact))
    }
}
