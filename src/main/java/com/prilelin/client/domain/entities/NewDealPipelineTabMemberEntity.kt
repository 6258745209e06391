/*
 * Tab entry holding a group, a field, or neither; both default to null.
 */
package com.prilelin.client.domain.entities

data class NewDealPipelineTabMemberEntity(
    val group: NewDealPipelineGroupEntity? = null,
    val field: NewDealPipelineFieldMemberEntity? = null
)
