package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * A cc or bcc recipient of a merged message template.
 */
data class MessageContentParticipantEntity(
    @SerializedName("name")
    val name: String?,
    @SerializedName("external_id")
    val externalId: String,
    @SerializedName("contact_id")
    val contactId: String?
)
