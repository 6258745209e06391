package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.AttachmentEntity

/**
 * The avatar attachment added to the contact being edited.
 */
data class AddContactAvatarSharedEvent(
    override val eventId: String,
    val attachment: AttachmentEntity
) : SharedEvent
