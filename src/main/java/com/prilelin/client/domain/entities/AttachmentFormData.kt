/*
 * Holds the fields of an upload form. Annotated properties take their exact hyphenated or
 * mixed-case JSON keys, and the rest use their property names as keys.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class AttachmentFormData(
    val key: String,
    val policy: String,
    val signature: String,

    @SerializedName("x-amz-storage-class")
    val amzStorageClass: String,

    @SerializedName("AWSAccessKeyId")
    val awsAccessKeyId: String,

    @SerializedName("Content-Disposition")
    val contentDisposition: String,

    @SerializedName("Content-Type")
    val contentType: String,
)
