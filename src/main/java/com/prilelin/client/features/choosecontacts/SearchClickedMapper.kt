/*
 * Builds a SearchClicked event from the paired string; the view model is ignored. A null string
 * throws a NullPointerException, so callers must pass non-null text.
 */
package com.prilelin.client.features.choosecontacts

object SearchClickedMapper:
    (Pair<String?, ChooseContactsView.ViewModel>) -> ChooseContactsView.UiEvent.SearchClicked {

    override fun invoke(
        input: Pair<String?, ChooseContactsView.ViewModel>
    ): ChooseContactsView.UiEvent.SearchClicked =
        ChooseContactsView.UiEvent.SearchClicked(input.first!!)

}
