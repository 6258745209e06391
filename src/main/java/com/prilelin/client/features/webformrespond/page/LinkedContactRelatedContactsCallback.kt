/*
 * Shows the view model's linked contact in the related contacts view, with click and unlink
 * handlers bound to the details view.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.ui.WebformResponseRelatedContactsView
import com.prilelin.client.domain.entities.RelatedContactEntity

internal class LinkedContactRelatedContactsCallback(
    private val view: WebformResponseRelatedContactsView,
    private val detailsView: WebformRespondDetailsView
) : (WebformRespondDetailsView.ViewModel) -> Unit {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) {
        // A null linked contact becomes an empty list, so the view is cleared rather than skipped;
        // a present one becomes a one-element list.
        view.setRelatedContacts(
            model.linkedContact?.let { listOf<RelatedContactEntity>(it) } ?: emptyList(),
            true,
            LinkedContactClickHandler(detailsView),
            LinkedContactUnlinkHandler(detailsView)
        )
    }
}
