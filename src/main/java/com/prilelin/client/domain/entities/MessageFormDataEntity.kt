/*
 * Holds receivers, subject, body and sender as JSON fields; all default to empty, so a no-argument
 * instance is blank.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageFormDataEntity(
    @SerializedName("receivers")
    val receivers: List<MessageReceiverEntity> = emptyList(),
    @SerializedName("subject")
    val subject: String = "",
    @SerializedName("body")
    val body: String = "",
    @SerializedName("sender")
    val sender: String = "",
)
