/*
 * Holds an upload destination read from JSON, including form fields from which a storage blob URL
 * is assembled.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class UploadTargetEntity(
    @SerializedName("url") val url: String,
    @SerializedName("file_url") val fileUrl: String,
    @SerializedName("form_data") val formData: Map<String, String>,
    @SerializedName("data_id") val dataId: String
) {
    val azureUrl: String
        get() = "https://" + formData["storage_host"] + "/" +
                                                     formData["container_name"] + "/" +
                                                     formData["blob_name"] + "?" +
                                                     formData["sas_token"]
}
