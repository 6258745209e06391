package com.prilelin.client.features.customeventrepetition

import com.prilelin.client.common.navigation.NavigationEvent

sealed class CustomEventRepetitionNavigationEvent : NavigationEvent {
    object BackClicked : CustomEventRepetitionNavigationEvent()
    /**
     * The rule itself goes back through the shared event; the screen only closes.
     */
    object SaveClicked : CustomEventRepetitionNavigationEvent()
}
