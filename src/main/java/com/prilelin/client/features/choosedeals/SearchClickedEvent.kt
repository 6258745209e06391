/*
 * Builds a SearchClicked event from the query half of the pair; the view model half is ignored.
 */
package com.prilelin.client.features.choosedeals

private object SearchClickedEvent : (Pair<String, ChooseDealsView.ViewModel>) -> ChooseDealsView.UiEvent.SearchClicked {

    override fun invoke(pair: Pair<String, ChooseDealsView.ViewModel>): ChooseDealsView.UiEvent.SearchClicked {
        val (query, _) = pair
        return ChooseDealsView.UiEvent.SearchClicked(query)
    }
}
