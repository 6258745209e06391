/*
 * Wraps a list of StagedNewDealsEntity under the field named stages.
 */
package com.prilelin.client.data.entities

import com.prilelin.client.domain.entities.StagedNewDealsEntity

data class StagedNewDealsResponse(
    val stages: List<StagedNewDealsEntity>
)
