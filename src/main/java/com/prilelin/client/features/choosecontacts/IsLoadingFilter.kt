/*
 * Passes a view model only while its isLoading flag is set.
 */
package com.prilelin.client.features.choosecontacts

object IsLoadingFilter :
    (ChooseContactsView.ViewModel) -> Boolean {

    override fun invoke(
        input: ChooseContactsView.ViewModel
    ): Boolean = input.isLoading

}
