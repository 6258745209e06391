/*
 * Holds three nullable message identifiers that Gson reads from JSON; note that responseId keeps a
 * camelCase key.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessagePayloadEntity(
        @SerializedName("message_id") val messageId: String?,
        @SerializedName("tracked_id") val trackedId: String?,
        @SerializedName("responseId") val responseId: String?
)
