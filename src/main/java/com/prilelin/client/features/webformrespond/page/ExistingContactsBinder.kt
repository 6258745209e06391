/*
 * Pushes the model's existingContacts into the related-contacts view, wiring taps to
 * ContactClicked and link actions to LinkContactClicked events on the parent view's uiEvents.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.ui.WebformResponseRelatedContactsView

class ExistingContactsBinder(
    private val relatedView: WebformResponseRelatedContactsView,
    private val parent: WebformRespondDetailsView
) : (WebformRespondDetailsView.ViewModel) -> Unit {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) {
        relatedView.setRelatedContacts(model.existingContacts, false,
            ExistingContactClickHandler(parent), ExistingLinkHandler(parent))
    }
}
