/*
 * Passes only view models whose linkedContact is null, so no contact is linked.
 */
package com.prilelin.client.features.webformrespond.page

object HasNoLinkedContactFilter : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) = model.linkedContact == null
}
