/*
 * Returns true when the old and new states hold equal suggestedContacts lists, judged by the
 * equalTo collection extension.
 */
package com.prilelin.client.features.webformrespond.page

import kotlinx.collections.equalTo

object SuggestedContactsUnchanged : (WebformRespondDetailsView.ViewModel, WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: WebformRespondDetailsView.ViewModel, newState: WebformRespondDetailsView.ViewModel): Boolean =
        state.suggestedContacts.equalTo(newState.suggestedContacts)
}
