/*
 * Holds the list of ContactsPipelineEntity items under the field pipelines.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ContactsPipelineEntity

data class ContactsPipelinesResponse(
    val pipelines: List<ContactsPipelineEntity>
)
