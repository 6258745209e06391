/*
 * Selects only isLoading from the view model, so that single flag can be observed.
 */
package com.prilelin.client.features.choosedeals

private object IsLoadingState : (ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel) = state.isLoading
}
