package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactsFilterEntity

/**
 * The contacts filter chosen on the filter screen or one of its pages.
 */
data class ContactsFilterSharedEvent(
    override val eventId: String,
    val filter: ContactsFilterEntity
) : SharedEvent
