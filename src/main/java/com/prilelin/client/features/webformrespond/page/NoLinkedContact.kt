/*
 * Predicate that is true when the view model has no linked contact.
 */
package com.prilelin.client.features.webformrespond.page

internal object NoLinkedContact : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel) = it.linkedContact == null
}
