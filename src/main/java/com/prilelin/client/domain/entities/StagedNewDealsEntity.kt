/*
 * Holds a list of new deals with their meta and stage.
 */
package com.prilelin.client.domain.entities

data class StagedNewDealsEntity(
    val deals: List<NewDealEntity>,
    val meta: DealMetaEntity,
    val stage: NewDealStageEntity
)
