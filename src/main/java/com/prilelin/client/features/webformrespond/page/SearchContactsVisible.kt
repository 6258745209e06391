/*
 * The search field is shown only when there is no mapping error and no linked contact. An error or
 * a linked contact hides it.
 */
package com.prilelin.client.features.webformrespond.page

internal object SearchContactsVisible : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel): Boolean {
        return !it.contactsMappingErrorVisible && it.linkedContact == null
    }
}
