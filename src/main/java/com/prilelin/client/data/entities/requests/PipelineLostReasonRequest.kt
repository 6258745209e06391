/*
 * Request body naming a contact and a pipeline stage, with free-text notes, each sent under a
 * snake_case JSON key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class PipelineLostReasonRequest(
    @SerializedName("contact_id")
    val contactId: String,

    @SerializedName("stage_id")
    val stageId: String,

    @SerializedName("notes")
    val notes: String
)
