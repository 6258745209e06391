/*
 * Reports two view models as equal when their item lists compare equal with equalTo, ignoring
 * every other field.
 */
package com.prilelin.client.features.agenda.calendar

import kotlinx.collections.equalTo

object ItemsEquality : (CalendarView.ViewModel, CalendarView.ViewModel) -> Boolean {

    override fun invoke(
        state: CalendarView.ViewModel,
        newState: CalendarView.ViewModel
    ): Boolean = state.items equalTo newState.items
}
