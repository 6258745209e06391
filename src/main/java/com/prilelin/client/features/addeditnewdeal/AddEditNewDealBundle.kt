/*
 * Groups the deal context that a fragment reads from its arguments, so the context reaches the
 * bindings' injection as one value; any of its four references may be null.
 */
package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

data class AddEditNewDealBundle(
    val activityId: String?,
    val contact: RelatedContactEntity?,
    val pipeline: NewDealPipelineEntity?,
    val stage: NewDealStageEntity?,
    val backToDetails: Boolean,
    val convertWorkflow: Boolean
)
