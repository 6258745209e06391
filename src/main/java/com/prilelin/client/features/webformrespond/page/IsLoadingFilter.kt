/*
 * Passes a view model through only while its isLoading flag is true.
 */
package com.prilelin.client.features.webformrespond.page

object IsLoadingFilter: (WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(model: WebformRespondDetailsView.ViewModel) = model.isLoading
}
