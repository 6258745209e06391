/*
 * Selects isSearchVisible from the view model, giving the same result as IsSearchOpen.
 */
package com.prilelin.client.features.choosedeals

private object IsSearchVisible : (ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel) = state.isSearchVisible
}
