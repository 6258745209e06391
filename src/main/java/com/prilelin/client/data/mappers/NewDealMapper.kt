/*
 * Builds the deal filter as a JSON string by templating. Owner conditions go in an "or" group and
 * tag conditions in an "and" group, then pipeline and stage conditions follow, all under one
 * top-level "and". Pipeline and stage fragments carry their own leading comma so they can be
 * appended after the element before them.
 */
package com.prilelin.client.data.mappers

import com.google.gson.Gson
import com.prilelin.client.domain.entities.SortType

fun mapNewDealsQuery(
    assignedTo: List<String>?,
    tags: List<String>,
    pipelineId: String? = null,
    stageId: String? = null
): String? {
    // Returns null only when owners and tags are both empty or null and both ids are null.
    return if (assignedTo != null && assignedTo.isNotEmpty() && tags.isNotEmpty()) {
        """{"and":[{"or":[${mapOwnerQuery(assignedTo)}]},{"and":[${mapTagQuery(tags)}]}${
            mapPipelineQuery(
                pipelineId
            )
        }${mapStageQuery(stageId)}]}"""
    } else if (assignedTo != null && assignedTo.isNotEmpty()) {
        """{"and":[{"or":[${mapOwnerQuery(assignedTo)}]}${mapPipelineQuery(pipelineId)}${
            mapStageQuery(
                stageId
            )
        }]}"""
    } else if (tags.isNotEmpty()) {
        """{"and":[{"and":[${mapTagQuery(tags)}]}${mapPipelineQuery(pipelineId)}${mapStageQuery(stageId)}]}"""
    } else if (pipelineId != null || stageId != null) {
        """{"and":[${mapPipelineQuery(pipelineId)}${mapStageQuery(stageId)}]}"""
    } else {
        null
    }
}

/**
 * An empty id becomes an is_empty check, so ["u1",""] yields
 * {"owner_id":{"is":"u1"}},{"owner_id":{"is_empty":true}}.
 */
private fun mapOwnerQuery(assignedTo: List<String>?): String = assignedTo?.joinToString(",") {
    if (it.isNotEmpty()) {
        """{"owner_id":{"is":"$it"}}"""
    } else {
        """{"owner_id":{"is_empty":true}}"""
    }
}.orEmpty()

/**
 * Empty tags are dropped, and Gson quotes and escapes each remaining name.
 */
private fun mapTagQuery(tags: List<String>): String = tags.filter { it.isNotEmpty() }.joinToString(",") {
    """{"tag":{"is":${Gson().toJson(it)}}}"""
}

/**
 * A null or empty id gives an empty fragment.
 */
private fun mapPipelineQuery(pipelineId: String?): String = pipelineId?.let {
    if (it.isNotEmpty()) {
        """,{"pipeline_id":{"is":"$it"}}"""
    } else {
        ""
    }
}.orEmpty()

private fun mapStageQuery(stageId: String?): String = stageId?.let {
    if (it.isNotEmpty()) {
        """,{"stage_id":{"is":"$it"}}"""
    } else {
        ""
    }
}.orEmpty()

/**
 * Date sorts name the entered_current_pipeline_id field for the given pipeline.
 */
fun SortType.toString(pipelineId: String): String {
    return when (this) {
        SortType.NameAsc -> "name:asc"
        SortType.NameDesc -> "name:desc"
        SortType.NewerFirst -> "entered_current_pipeline_id_$pipelineId:desc"
        SortType.OlderFirst -> "entered_current_pipeline_id_$pipelineId:asc"
    }
}
