/*
 * Data class SharedEvent whose sole property is the event id.
 */
package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

data class UpdateWebformSharedEvent(
    override val eventId: String
) : SharedEvent
