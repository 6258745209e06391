package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * [period] - the stay-in-touch period saved for the contact, in days
 */
data class UpdateContactReminderSharedEvent(
    override val eventId: String,
    val period: Int
) : SharedEvent
