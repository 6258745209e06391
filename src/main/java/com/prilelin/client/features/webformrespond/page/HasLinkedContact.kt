/*
 * Predicate that is true when the view model has a non-null linked contact.
 */
package com.prilelin.client.features.webformrespond.page

internal object HasLinkedContact : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel): Boolean {
        return it.linkedContact != null
    }
}
