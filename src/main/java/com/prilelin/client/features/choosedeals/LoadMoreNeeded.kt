/*
 * Decides whether scrolling should ask for the next page, using a pair of a visible-item value and
 * the current view model.
 */
package com.prilelin.client.features.choosedeals

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold

private class LoadMoreNeeded(private val recyclerView: RecyclerView) : (Pair<Int, ChooseDealsView.ViewModel>) -> Boolean {

    override fun invoke(pair: Pair<Int, ChooseDealsView.ViewModel>): Boolean {
        val (visibleItem, state) = pair
        // Returns true only when no load is running, more data remains, the paired value is 0 and
        // the RecyclerView passes its bottom threshold check.
        return !state.isLoading &&
                !state.areAllDataLoaded &&
                visibleItem == 0 &&
                recyclerView.checkLoadingMoreBottomThreshold()
    }
}
