/*
 * Defines the closed set of navigation requests the agenda screen can emit; because the class is
 * sealed, a when over it can cover every case. Every case except BackClicked carries an outEventId
 * string.
 */
package com.prilelin.client.features.agenda

import com.prilelin.client.common.navigation.NavigationEvent

sealed class AgendaNavigationEvent : NavigationEvent {

    data class AddEventClicked(val date: String, val outEventId: String) : AgendaNavigationEvent()
    data class AddTaskClicked(val date: String, val outEventId: String) : AgendaNavigationEvent()
    data class AddCallClicked(val date: String, val outEventId: String) : AgendaNavigationEvent()
    data class AddCustomActivityClicked(val date: String, val typeId: String, val outEventId: String) : AgendaNavigationEvent()
    data class ShowFilterClicked(val outEventId: String) : AgendaNavigationEvent()
    /**
     * A data object has one instance, so every BackClicked compares equal.
     */
    data object BackClicked : AgendaNavigationEvent()
}
