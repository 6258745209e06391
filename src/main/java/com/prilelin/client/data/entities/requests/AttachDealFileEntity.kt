/*
 * Names attached deal data by "data_id"; "source" is "uploaded_azure" unless the caller passes
 * another value.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class AttachDealFileEntity(
    @SerializedName("data_id")
    val dataId: String,
    @SerializedName("source")
    val source: String = "uploaded_azure"
)
