/*
 * Outgoing message with subject, body, sender, cc, bcc and recipient participants, plus
 * attachments. Lists may be empty but not null. The tracking flag is sent as tracking_enabled.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.AttachmentEntity

data class MessageRequest (
    val subject: String,
    val body: String,
    val sender : ParticipantRequest,
    val cc: List<ParticipantRequest>,
    val bcc: List<ParticipantRequest>,
    val recipients: List<ParticipantRequest>,
    val attachments: List<AttachmentEntity>,

    /**
     * A flag denoting whether tracking should be enabled or not
     */
    @SerializedName("tracking_enabled") val trackingEnabled: Boolean
)
