/*
 * Pairs a list of deals with the meta entity that accompanies them.
 */
package com.prilelin.client.domain.entities

data class DealsEntity(
    val deals: List<DealEntity>,
    val meta: MetaEntity
)
