/*
 * Returns true when the old and new view-model states hold equal items lists, compared with the
 * equalTo extension.
 */
package com.prilelin.client.features.webformrespond.page

import kotlinx.collections.equalTo

object ItemsUnchanged : (WebformRespondDetailsView.ViewModel, WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: WebformRespondDetailsView.ViewModel, newState: WebformRespondDetailsView.ViewModel): Boolean =
        state.items.equalTo(newState.items)
}
