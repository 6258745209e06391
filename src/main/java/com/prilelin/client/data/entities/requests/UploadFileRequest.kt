/*
 * Gson request body describing a file to upload: its name, its size in bytes and its content type.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UploadFileRequest(

    @SerializedName("file_name")
    val fileName: String,

    @SerializedName("file_size")
    val fileSizeByte: Long,

    @SerializedName("content_type")
    val contentType: String
)
