/*
 * Describes one contact attachment's file: its name, link, MIME type, attachment type and byte
 * size, which Gson maps from snake_case JSON keys.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactAttachmentDataEntity(
        val name: String,
        val link: String,
        @SerializedName("mime_type") val mimeType: String,
        @SerializedName("attachment_type") val attachmentType: String,
        @SerializedName("attachment_bytes") val attachmentBytes: Long)
