/*
 * Selects isSearchVisible from the view model, giving the same result as IsSearchVisible.
 */
package com.prilelin.client.features.choosedeals

private object IsSearchShown : (ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel) = state.isSearchVisible
}
