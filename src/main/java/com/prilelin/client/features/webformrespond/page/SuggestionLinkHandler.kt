/*
 * Forwards a link action on a suggested contact to the view's uiEvents as LinkContactClicked, the
 * same event ExistingLinkHandler emits.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.domain.entities.RelatedContactEntity

class SuggestionLinkHandler(
    private val view: WebformRespondDetailsView
) : (RelatedContactEntity) -> Unit {
    override fun invoke(contact: RelatedContactEntity) {
        view.uiEvents.accept(WebformRespondDetailsView.UiEvent.LinkContactClicked(contact))
    }
}
