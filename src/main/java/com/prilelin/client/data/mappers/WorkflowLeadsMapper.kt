/*
 * Builds JSON filter strings for lead queries, always ending with a record-type "all" condition,
 * and maps sort options to lead-stage field names. List fragments are rendered through Kotlin's
 * List.toString. That call adds the surrounding brackets and joins elements with a comma and
 * space, which still forms a valid JSON array.
 */
package com.prilelin.client.data.mappers

import com.google.gson.Gson
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

fun mapWorkflowLeadsQuery(
    assignedTo: List<UserEntity>,
    tags: List<TagEntity>
): String {
    // With both filters present, tags and owners each form their own "or" group, and both groups
    // must match.
    return if (assignedTo.isNotEmpty() && tags.isNotEmpty()) {
        val tagsQuery: List<String> = tags.map { """{"tag":{"is":${Gson().toJson(it.tagName)}}}""" }
        val assignedToQuery: List<String> = assignedTo.map { """{"owner_id":{"is":"${it.userId}"}}""" }
        """{"and":[{"and":[{"or":$tagsQuery},{"or":$assignedToQuery}]},{"record type":{"is":"all"}}]}"""
    } else if (assignedTo.isNotEmpty()) {
        val assignedToQuery: List<String> = assignedTo.map { """{"owner_id":{"is":"${it.userId}"}}""" }
        """{"and":[{"and":[{"or":$assignedToQuery}]},{"record type":{"is":"all"}}]}"""
    } else if (tags.isNotEmpty()) {
        val tagsQuery: List<String> = tags.map { """{"tag":{"is":${Gson().toJson(it.tagName)}}}""" }
        """{"and":[{"and":[{"or":$tagsQuery}]},{"record type":{"is":"all"}}]}"""
    } else {
        """{"and":[{"record type":{"is":"all"}}]}"""
    }
}

fun mapStageLeadsQuery(
    stageId: String,
    assignedTo: List<UserEntity>,
    tags: List<TagEntity>
): String {
    // Filters leads to one lead_stage id plus the record-type "all" condition.
    return """{"and":[{"lead_stage":{"is":"$stageId"}},{"and":[{"record type":{"is":"all"}}]}]}"""
}


/**
 * Date sorts name the entered_current_lead_stage_pipeline field for the given pipeline, so
 * NewerFirst with "p1" ends in "_p1:desc".
 */
fun SortType.leadTypeToString(pipelineId: String): String {
    return when (this) {
        SortType.NameAsc -> "name:asc"
        SortType.NameDesc -> "name:desc"
        SortType.NewerFirst -> "entered_current_lead_stage_pipeline_$pipelineId:desc"
        SortType.OlderFirst -> "entered_current_lead_stage_pipeline_$pipelineId:asc"
    }
}
