/*
 * Summarises one message: its sender, receivers, timestamp string and two identifiers.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageSummaryEntity(
    val sender: ParticipantEntity,
    val receivers: List<ParticipantEntity>,
    val timestamp: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("message_providers_id") val messageProvidersId: String,
)
