/*
 * Treats two view models as equal when their item lists match by equalTo. Changes only to other
 * fields, such as query or isLoading, then count as no change to the contact list.
 */
package com.prilelin.client.features.choosecontacts

import kotlinx.collections.equalTo

object ContactsEqualityCheck :
    (ChooseContactsView.ViewModel, ChooseContactsView.ViewModel) -> Boolean {

    override fun invoke(
        state: ChooseContactsView.ViewModel,
        newState: ChooseContactsView.ViewModel
    ): Boolean =
        state.items.equalTo(newState.items)

}
