/*
 * Wraps a list of StagedDealsEntity under the field named staged.
 */
package com.prilelin.client.data.entities

import com.prilelin.client.domain.entities.StagedDealsEntity

data class StagedDealsResponse(
    val staged: List<StagedDealsEntity>
)
