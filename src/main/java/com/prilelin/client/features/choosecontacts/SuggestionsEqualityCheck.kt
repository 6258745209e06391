/*
 * Treats two view models as equal when their suggestion lists match by equalTo, so changes only to
 * items or query do not count.
 */
package com.prilelin.client.features.choosecontacts

import kotlinx.collections.equalTo

object SuggestionsEqualityCheck :
    (ChooseContactsView.ViewModel, ChooseContactsView.ViewModel) -> Boolean {

    override fun invoke(
        state: ChooseContactsView.ViewModel,
        newState: ChooseContactsView.ViewModel
    ): Boolean =
        state.suggestions.equalTo(newState.suggestions)

}
