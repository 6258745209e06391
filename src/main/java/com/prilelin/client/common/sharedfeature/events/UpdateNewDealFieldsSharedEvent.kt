package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The deal's data fields changed and should reload.
 */
data class UpdateNewDealFieldsSharedEvent(
    override val eventId: String
) : SharedEvent
