/*
 * Predicate that is true when the view model's existing contacts list is empty.
 */
package com.prilelin.client.features.webformrespond.page

internal object NoExistingContacts : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel) =
        it.existingContacts.isEmpty()
}
