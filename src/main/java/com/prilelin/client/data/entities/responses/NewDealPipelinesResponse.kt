/*
 * Wraps the list of new-deal pipeline entities, held under the property pipelines.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.NewDealPipelineEntity

data class NewDealPipelinesResponse(val pipelines: List<NewDealPipelineEntity>)
