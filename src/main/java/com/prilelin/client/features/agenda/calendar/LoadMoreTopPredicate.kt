/*
 * Allows a load-more-top request only when none is already running, the paired position is 0 and
 * the RecyclerView reports it is within its top loading threshold.
 */
package com.prilelin.client.features.agenda.calendar

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreTopThreshold

class LoadMoreTopPredicate(private val recyclerView: RecyclerView) : (Pair<Int, CalendarView.ViewModel>) -> Boolean {

    override fun invoke(pair: Pair<Int, CalendarView.ViewModel>): Boolean {
        val (position, state) = pair
        return !state.isLoadingMoreTop
                && position == 0
                && recyclerView.checkLoadingMoreTopThreshold()
    }
}
