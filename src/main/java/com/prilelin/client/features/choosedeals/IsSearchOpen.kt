/*
 * Selects isSearchVisible from the view model, giving the same result as IsSearchShown.
 */
package com.prilelin.client.features.choosedeals

private object IsSearchOpen : (ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel) = state.isSearchVisible
}
