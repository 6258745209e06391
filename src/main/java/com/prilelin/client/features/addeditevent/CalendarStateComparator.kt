/*
 * Treats two view models as equal whenever their calendar fields compare equal, whatever else
 * differs.
 */
package com.prilelin.client.features.addeditevent

object CalendarStateComparator : (AddEditEventView.ViewModel, AddEditEventView.ViewModel) -> Boolean {

    override fun invoke(current: AddEditEventView.ViewModel, new: AddEditEventView.ViewModel): Boolean {
        return current.calendar == new.calendar
    }
}
