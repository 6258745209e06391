/*
 * Gson request body that sends the chosen stage under the JSON key stage_id.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UpdateWorkflowLeadStageRequest(

    @SerializedName("stage_id")
    val stageId: String
)
