/*
 * Keeps a pair only when the typed query differs from the paired model's stored searchQuery.
 */
package com.prilelin.client.features.webformrespond.page

import kotlin.Pair

object SearchQueryChangedFilter: (Pair<String, WebformRespondDetailsView.ViewModel>) -> Boolean {
    override fun invoke(pair: Pair<String, WebformRespondDetailsView.ViewModel>) =
        pair.first != pair.second.searchQuery
}
