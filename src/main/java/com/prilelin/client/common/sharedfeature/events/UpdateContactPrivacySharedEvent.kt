package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactEntity

/**
 * The contact with its changed privacy.
 */
data class UpdateContactPrivacySharedEvent(
    override val eventId: String,
    val contact: ContactEntity
) : SharedEvent
