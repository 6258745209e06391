/*
 * Holds a MetaEntity alongside the list of DealEntity resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.MetaEntity

data class DealsResourcesResponse(
    val meta: MetaEntity,
    val resources: List<DealEntity>
)
