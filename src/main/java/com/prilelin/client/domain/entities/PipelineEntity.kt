/*
 * Holds a pipeline's name, creation string, stages and identifiers. Gson maps the three id fields
 * from snake_case keys, and the class can be passed between Android components in Parcels.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class PipelineEntity(
    val name: String,
    val created: String,
    val stages: List<DealStageEntity>,
    @SerializedName("pipeline_id")
    val pipelineId: String,
    @SerializedName("company_id")
    val companyId: String,
    @SerializedName("creator_id")
    val creatorId: String
) : Parcelable
