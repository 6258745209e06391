/*
 * Compares two view model states by their suggested contacts alone, using `equalTo` from
 * kotlinx.collections. Any other field may differ and the result is still true.
 */
package com.prilelin.client.features.webformrespond.page

import kotlinx.collections.equalTo

internal object SuggestedContactsEqual :
    (WebformRespondDetailsView.ViewModel, WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(
        state: WebformRespondDetailsView.ViewModel,
        newState: WebformRespondDetailsView.ViewModel
    ): Boolean {
        return state.suggestedContacts.equalTo(newState.suggestedContacts)
    }
}
