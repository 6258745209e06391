package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.UserEntity

/**
 * The users picked in the users chooser.
 */
data class ChooseUsersSharedEvent(
    override val eventId: String,
    val users: List<UserEntity>
) : SharedEvent
