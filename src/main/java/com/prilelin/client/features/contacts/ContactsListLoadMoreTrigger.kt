/*
 * Decides from a scroll state and the previous view model whether the next page of contacts should
 * be requested.
 */
package com.prilelin.client.features.contacts

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal class ContactsListLoadMoreTrigger(private val recyclerView: RecyclerView)
    : (Pair<Int, ViewModel>) -> Boolean {
    override fun invoke(pair: Pair<Int, ViewModel>): Boolean {
        val index = pair.first
        val prevState = pair.second

        // All four conditions must hold: no load-more in progress, data not exhausted, scroll
        // state 0 (RecyclerView.SCROLL_STATE_IDLE, meaning scrolling stopped), and the bottom
        // threshold check passes. For example, state 1 while dragging returns false, and the
        // threshold is only checked once the first three conditions pass.
        return !prevState.isLoadingMore &&
                !prevState.areAllDataLoaded &&
                index == 0 &&
                recyclerView.checkLoadingMoreBottomThreshold()
    }
}
