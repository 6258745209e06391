/*
 * Wraps the list of pipeline entities, held under the property pipelines.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.PipelineEntity

data class PipelinesResponse(val pipelines: List<PipelineEntity>)
