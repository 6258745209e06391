/*
 * Wraps a list of workflow lead stage entities in one response.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.WorkflowLeadsDataEntity

data class WorkflowLeadsDataResponse(
    val stages: List<WorkflowLeadsDataEntity>
)
