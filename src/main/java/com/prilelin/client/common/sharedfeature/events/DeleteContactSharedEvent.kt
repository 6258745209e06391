package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * [contactId] - id of the deleted contact
 */
data class DeleteContactSharedEvent(
    override val eventId: String,
    val contactId: String
) : SharedEvent
