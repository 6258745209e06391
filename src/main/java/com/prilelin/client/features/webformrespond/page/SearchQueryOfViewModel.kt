/*
 * Reads the searchQuery string out of a view model.
 */
package com.prilelin.client.features.webformrespond.page

object SearchQueryOfViewModel : (WebformRespondDetailsView.ViewModel) -> String {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) = model.searchQuery
}
