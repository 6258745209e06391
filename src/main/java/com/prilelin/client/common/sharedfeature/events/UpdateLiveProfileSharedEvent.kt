package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity

/**
 * The live profile's fields and avatar to take over into a new contact.
 */
data class UpdateLiveProfileSharedEvent(
    override val eventId: String,
    val contactFields: List<DataFieldMemberEntity>,
    val avatar: AttachmentEntity?
) : SharedEvent
