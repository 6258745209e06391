/*
 * Allows a load-more-bottom request only when none is already running, the paired position is 0
 * and the RecyclerView reports it is within its bottom loading threshold.
 */
package com.prilelin.client.features.agenda.calendar

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold

class LoadMoreBottomPredicate(private val recyclerView: RecyclerView) : (Pair<Int, CalendarView.ViewModel>) -> Boolean {

    override fun invoke(pair: Pair<Int, CalendarView.ViewModel>): Boolean {
        val (position, state) = pair
        return !state.isLoadingMoreBottom && position == 0 && recyclerView.checkLoadingMoreBottomThreshold()
    }
}
