/*
 * Builds a SearchQueryChanged event from the typed query in the pair's first slot, discarding the
 * paired view model.
 */
package com.prilelin.client.features.webformrespond.page

import kotlin.Pair

object SearchQueryChangedEventMapper : (Pair<String, WebformRespondDetailsView.ViewModel>) -> WebformRespondDetailsView.UiEvent.SearchQueryChanged {
    override fun invoke(pair: Pair<String, WebformRespondDetailsView.ViewModel>) =
        WebformRespondDetailsView.UiEvent.SearchQueryChanged(pair.first)
}
