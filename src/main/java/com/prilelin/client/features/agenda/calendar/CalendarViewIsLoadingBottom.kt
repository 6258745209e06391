/*
 * Reads whether the view model is loading more items at the bottom.
 */
package com.prilelin.client.features.agenda.calendar

object CalendarViewIsLoadingBottom : (CalendarView.ViewModel) -> Boolean {
    override fun invoke(it: CalendarView.ViewModel): Boolean {
        return it.isLoadingMoreBottom
    }
}
