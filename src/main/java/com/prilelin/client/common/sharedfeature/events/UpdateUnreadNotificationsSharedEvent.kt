/*
 * SharedEvent carrying only its event id, without any further data.
 */
package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

class UpdateUnreadNotificationsSharedEvent(
    override val eventId: String
) : SharedEvent
