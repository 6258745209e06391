/*
 * Gson model pairing a pipeline id with the list of tabs it contains.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NewDealPipelineTabsEntity(
    @SerializedName("pipeline_id") val pipelineId: String,
    @SerializedName("tabs") val tabs: List<NewDealPipelineTabEntity>
)
