/*
 * Reads whether the view model is loading more items at the top.
 */
package com.prilelin.client.features.agenda.calendar

object CalendarViewIsLoadingTop : (CalendarView.ViewModel) -> Boolean {
    override fun invoke(it: CalendarView.ViewModel): Boolean {
        return it.isLoadingMoreTop
    }
}
