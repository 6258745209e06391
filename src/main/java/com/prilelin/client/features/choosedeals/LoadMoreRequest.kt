/*
 * Maps any scroll-and-state pair to the LoadMoreRequested event; it never reads the pair's
 * contents.
 */
package com.prilelin.client.features.choosedeals

private object LoadMoreRequest : (Pair<Int, ChooseDealsView.ViewModel>) -> ChooseDealsView.UiEvent.LoadMoreRequested {

    override fun invoke(pair: Pair<Int, ChooseDealsView.ViewModel>) = ChooseDealsView.UiEvent.LoadMoreRequested
}
