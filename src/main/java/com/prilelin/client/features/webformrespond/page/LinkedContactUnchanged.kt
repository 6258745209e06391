/*
 * Returns true when the old and new states have equal linkedContact values; two nulls also count
 * as equal.
 */
package com.prilelin.client.features.webformrespond.page

object LinkedContactUnchanged : (WebformRespondDetailsView.ViewModel, WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: WebformRespondDetailsView.ViewModel, newState: WebformRespondDetailsView.ViewModel): Boolean =
        state.linkedContact == newState.linkedContact
}
