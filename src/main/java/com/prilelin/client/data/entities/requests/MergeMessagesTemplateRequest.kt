/*
 * Request body that pairs a contact id with message content, sent under the contact_id and content
 * keys.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.MessageContentEntity

data class MergeMessagesTemplateRequest (

    @SerializedName("contact_id")
    val contactId: String,
    @SerializedName("content")
    val content: MessageContentEntity
)
