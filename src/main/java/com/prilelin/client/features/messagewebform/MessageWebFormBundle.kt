/*
 * Carries what the web message form needs to open: an optional related contact, the recipients, an
 * optional subject, body and message id, and the action type.
 */
package com.prilelin.client.features.messagewebform

import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

data class MessageWebFormBundle(
    val contact: RelatedContactEntity?,
    val recipients: List<ParticipantEntity>,
    val subject: String?,
    val message: String?,
    val messageId: String?,
    val actionType: MessageActionType
)
