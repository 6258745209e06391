/*
 * Pushes the model's suggestedContacts into the related-contacts view, routing both selecting and
 * linking a suggestion to LinkContactClicked on the parent, unlike ExistingContactsBinder's
 * ContactClicked taps.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.ui.WebformResponseRelatedContactsView

class SuggestionsBinder(
    private val relatedView: WebformResponseRelatedContactsView,
    private val parent: WebformRespondDetailsView
) : (WebformRespondDetailsView.ViewModel) -> Unit {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) {
        relatedView.setRelatedContacts(model.suggestedContacts, false,
            SuggestionSelectHandler(parent), SuggestionLinkHandler(parent))
    }
}
