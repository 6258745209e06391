/*
 * Predicate that is true when the view model has at least one suggested contact.
 */
package com.prilelin.client.features.webformrespond.page

internal object SuggestedContactsNotEmpty : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel): Boolean {
        return it.suggestedContacts.isNotEmpty()
    }
}
