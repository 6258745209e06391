/*
 * Describes one file attached to a contact, serialized by Gson under snake_case names such as
 * "file_size".
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * If no pipeline ids are passed, an empty list is sent rather than null.
 */
data class AttachContactFileEntity(
    @SerializedName("file_name")
    val name: String,
    @SerializedName("data_id")
    val dataId: String,
    @SerializedName("file_size")
    val fileSizeByte: Long,
    @SerializedName("pipeline_ids")
    val pipelineIds: List<String> = emptyList()
)
