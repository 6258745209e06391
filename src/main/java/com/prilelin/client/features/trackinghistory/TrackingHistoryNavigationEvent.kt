/*
 * Navigation events raised by the tracking history screen: going back, or opening a message
 * together with a contact that may be null.
 */
package com.prilelin.client.features.trackinghistory

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.MessageEntity

sealed class TrackingHistoryNavigationEvent : NavigationEvent {
	object BackClicked : TrackingHistoryNavigationEvent()
	class ShowMessageClicked(val message: MessageEntity, val contact: ContactEntity?) : TrackingHistoryNavigationEvent()
}
