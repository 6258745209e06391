/*
 * Holds a deals value together with a deal stage, compared by value.
 */
package com.prilelin.client.domain.entities

data class StagedDealsEntity(
    val deals: DealsEntity,
    val stage: DealStageEntity
)
