/*
 * Extracts the current search query string from a view model.
 */
package com.prilelin.client.features.choosecontacts

object ViewModelQueryMapper :
    (ChooseContactsView.ViewModel) -> String {

    override fun invoke(
        input: ChooseContactsView.ViewModel
    ): String = input.query
}
