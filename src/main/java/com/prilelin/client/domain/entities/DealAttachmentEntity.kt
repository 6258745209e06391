/*
 * Holds the metadata of an attachment on a deal (file id, name, size, MIME type, upload time as a
 * string, and uploader), mapped from JSON keys by Gson.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class DealAttachmentEntity(
    @SerializedName("file_id")
    val fileId: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("uploaded_at")
    val uploadedAt: String,
    @SerializedName("uploader")
    val uploader: UserEntity
)
