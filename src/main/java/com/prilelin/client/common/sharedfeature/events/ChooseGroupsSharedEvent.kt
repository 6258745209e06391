package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.UsersGroupEntity

/**
 * The groups picked in the groups chooser.
 */
data class ChooseGroupsSharedEvent(
    override val eventId: String,
    val groups: List<UsersGroupEntity>
) : SharedEvent
