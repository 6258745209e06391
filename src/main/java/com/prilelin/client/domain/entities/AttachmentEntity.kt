/*
 * Holds one attachment read by Gson from snake_case JSON keys. name, dataId and fileSizeByte are
 * declared non-null, while url, contentId and contentType are nullable.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class AttachmentEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("content_id")
    val contentId: String? = null,
    @SerializedName("data_id")
    val dataId: String,
    @SerializedName("file_size")
    val fileSizeByte: Long,
    @SerializedName("content_type")
    val contentType: String? = null
)
