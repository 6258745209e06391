/*
 * Gson model of one tab in a deal pipeline, with its pipeline id, tab id, name and member list.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.NewDealPipelineTabMemberDeserializer

/**
 * Gson reads members through NewDealPipelineTabMemberDeserializer, named by the JsonAdapter
 * annotation, instead of default reflection.
 */
data class NewDealPipelineTabEntity(
    @SerializedName("pipeline_id") val pipelineId: String,
    @SerializedName("tab_id") val tabId: String,
    @SerializedName("tab_name") val tabName: String,
    @JsonAdapter(NewDealPipelineTabMemberDeserializer::class) @SerializedName("members") val members: List<NewDealPipelineTabMemberEntity>
)
