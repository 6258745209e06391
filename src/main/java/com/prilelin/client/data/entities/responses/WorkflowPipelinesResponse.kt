/*
 * Wraps a list of workflow pipeline entities in one response.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.WorkflowPipelineEntity

data class WorkflowPipelinesResponse(
    val pipelines: List<WorkflowPipelineEntity>
)
