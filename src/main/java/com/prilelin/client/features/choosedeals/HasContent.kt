/*
 * Returns true when there are items to show or a load is under way.
 */
package com.prilelin.client.features.choosedeals

private object HasContent : (ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel) = state.items.isNotEmpty() || state.isLoading
}
