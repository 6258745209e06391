package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * The contacts picked in the contacts chooser; the list replaces the earlier choice.
 */
data class ChooseContactsSharedEvent(
    override val eventId: String,
    val contacts: List<RelatedContactEntity>
) : SharedEvent
