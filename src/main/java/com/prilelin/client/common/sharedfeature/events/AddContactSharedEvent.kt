package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactEntity

/**
 * A contact created to be added where the listener asked for it.
 */
data class AddContactSharedEvent(
    override val eventId: String,
    val contact: ContactEntity
) : SharedEvent
