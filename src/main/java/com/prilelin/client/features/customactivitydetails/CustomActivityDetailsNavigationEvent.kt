/*
 * Navigation events this screen emits for navigation handling: going back, opening a contact, a
 * deal or a new deal, or editing the activity.
 */
package com.prilelin.client.features.customactivitydetails

import com.prilelin.client.common.navigation.NavigationEvent

sealed class CustomActivityDetailsNavigationEvent : NavigationEvent {
    object BackClicked : CustomActivityDetailsNavigationEvent()
    class ShowContactClicked(val contactId: String, val outEventId: String) : CustomActivityDetailsNavigationEvent()
    class ShowDealClicked(val activityId: String) : CustomActivityDetailsNavigationEvent()
    class ShowNewDealClicked(val activityId: String) : CustomActivityDetailsNavigationEvent()
    /**
     * Unlike outEventId, inEventId may be null.
     */
    class EditClicked(val activityId: String, val outEventId: String, val inEventId: String?) : CustomActivityDetailsNavigationEvent()
}
