package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * Notification settings changed and should reload.
 */
data class UpdateNotificationSettingsSharedEvent(
    override val eventId: String
) : SharedEvent
