/*
 * Returns true when the previous and new view-model states hold equal existingContacts lists, as
 * judged by the equalTo collection extension.
 */
package com.prilelin.client.features.webformrespond.page

import kotlinx.collections.equalTo

object ExistingContactsUnchanged : (WebformRespondDetailsView.ViewModel, WebformRespondDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: WebformRespondDetailsView.ViewModel, newState: WebformRespondDetailsView.ViewModel): Boolean =
        state.existingContacts.equalTo(newState.existingContacts)
}
