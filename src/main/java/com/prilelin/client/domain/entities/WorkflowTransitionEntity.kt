/*
 * Records one stage change from JSON: an optional from-stage and to-stage, optional notes, a
 * timestamp string and the acting user.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WorkflowTransitionEntity(
    @SerializedName("from_stage") val fromStage: WorkflowStageEntity?,
    @SerializedName("to_stage") val toStage: WorkflowStageEntity?,
    @SerializedName("notes") val notes: String?,
    @SerializedName("when") val whenTimestamp: String,
    @SerializedName("who") val who: UserEntity
)
