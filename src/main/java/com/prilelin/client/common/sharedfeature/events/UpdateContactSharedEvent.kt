package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactEntity

/**
 * The contact after it was changed.
 */
data class UpdateContactSharedEvent(
    override val eventId: String,
    val contact: ContactEntity
) : SharedEvent
