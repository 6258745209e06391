/*
 * Predicate over the details view model that returns its contacts mapping error flag.
 */
package com.prilelin.client.features.webformrespond.page

internal object ContactsMappingErrorVisible : (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: WebformRespondDetailsView.ViewModel) = it.contactsMappingErrorVisible
}
