/*
 * Defines a closed set of calendar navigation events, each a data class pairing its payload with
 * an outEventId string, so a when expression over CalendarNavigationEvent can cover every case
 * without an else branch.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.EventEntity

sealed class CalendarNavigationEvent : NavigationEvent {
    data class ShowPhoneEventClicked(val phoneEvent: EventEntity, val outEventId: String) : CalendarNavigationEvent()
    data class ShowActivityClicked(val activity: ActivityEntity, val outEventId: String) : CalendarNavigationEvent()
    data class AddTaskClicked(val date: String, val outEventId: String) : CalendarNavigationEvent()
    data class AddEventClicked(val date: String, val outEventId: String) : CalendarNavigationEvent()
    data class AddCallClicked(val date: String, val outEventId: String) : CalendarNavigationEvent()
    /**
     * Unlike the other add events, this one also carries a typeId string next to the date.
     */
    data class AddCustomActivityClicked(val date: String, val typeId: String, val outEventId: String) : CalendarNavigationEvent()

}
