/*
 * Navigation events from email tracking. The two data events carry the message id and out-event
 * id, while BackClicked is a single object with no data.
 */
package com.prilelin.client.features.emailtracking

import com.prilelin.client.common.navigation.NavigationEvent

sealed class EmailTrackingNavigationEvent : NavigationEvent {
    class MessageShown(
        val messageId: String,
        val outEventId: String
    ) : EmailTrackingNavigationEvent()

    /**
     * Only messageId is nullable here. The tracked id and subject are always required.
     */
    class MessageTrackingClicked(
        val messageId: String?,
        val trackedId: String,
        val messageSubject: String,
        val outEventId: String
    ) : EmailTrackingNavigationEvent()

    object BackClicked : EmailTrackingNavigationEvent()
}
