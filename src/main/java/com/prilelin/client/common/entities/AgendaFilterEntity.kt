/*
 * Holds the agenda filter choices as a Parcelable value and turns them into a list of type strings
 * and lists of calendar ids.
 */
package com.prilelin.client.common.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AgendaFilterEntity(
    val showTasks:Boolean,
    val showEvents:Boolean,
    val showCalls:Boolean,
    val showCustom:Boolean,
    val customTypes:List<String>,
    val assignedTo:List<String>,
    val taggedWith:List<String>,
    val calendars: List<String>,
    val phoneCalendars: List<Long>,
    val phoneAccounts: List<String>
): Parcelable {

    /**
     * Builds a new list on each call, in a fixed order; with tasks and calls on and events off,
     * the result is [task, call], followed by any custom types.
     */
    fun getTypes(): MutableList<String> {
        val list = mutableListOf<String>()
        if (showTasks) list.add("task")
        // Events are only requested when at least one calendar is selected
        if (showEvents && calendars.isNotEmpty()) list.add("event")
        if (showCalls) list.add("call")
        if (showCustom) list.addAll(customTypes)
        return list
    }

    /**
     * Both calendar lists are dropped when events are hidden, so an earlier calendar selection
     * never shows up in the result.
     */
    fun getCalendarIds() = if (showEvents) calendars else emptyList()
    fun getPhoneCalendarIds() = if (showEvents) phoneCalendars else emptyList()
}
