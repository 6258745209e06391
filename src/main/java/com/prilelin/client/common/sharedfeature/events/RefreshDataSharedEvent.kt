package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The agenda pages should refresh their data.
 */
data class RefreshDataSharedEvent(
    override val eventId: String
) : SharedEvent
