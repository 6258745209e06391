/*
 * Gson model that pairs the pipeline tabs with the standard fields, each as a list.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NewDealFieldsEntity (
    @SerializedName("pipelines_tabs")
    val pipelinesTabs: List<NewDealPipelineTabsEntity>,
    @SerializedName("standard_fields")
    val standardFields: List<NewDealPipelineFieldEntity>,
)
