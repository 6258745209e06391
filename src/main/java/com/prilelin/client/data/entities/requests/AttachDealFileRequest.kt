/*
 * Nests a single deal file entry under the "metadata" key of the request body.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class AttachDealFileRequest(
    @SerializedName("metadata")
    val metadata: AttachDealFileEntity
)
