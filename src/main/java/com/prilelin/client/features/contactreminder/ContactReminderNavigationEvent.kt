/*
 * Navigation steps out of the reminder screen: going back, or leaving after a save with its
 * period.
 */
package com.prilelin.client.features.contactreminder

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ContactReminderNavigationEvent : NavigationEvent {

    object BackClicked : ContactReminderNavigationEvent()

    class SaveClicked(val period: Int) : ContactReminderNavigationEvent()
}
