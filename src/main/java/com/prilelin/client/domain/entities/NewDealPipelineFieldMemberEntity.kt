/*
 * Wraps a single, possibly null, NewDealPipelineFieldEntity.
 */
package com.prilelin.client.domain.entities

data class NewDealPipelineFieldMemberEntity(
    val field: NewDealPipelineFieldEntity?
)
