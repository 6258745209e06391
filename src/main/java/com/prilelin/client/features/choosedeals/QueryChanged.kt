/*
 * Returns true when the typed query differs from the query stored in the view model.
 */
package com.prilelin.client.features.choosedeals

private object QueryChanged : (Pair<String, ChooseDealsView.ViewModel>) -> Boolean {

    override fun invoke(pair: Pair<String, ChooseDealsView.ViewModel>): Boolean {
        val (query, state) = pair
        return query != state.query
    }
}
