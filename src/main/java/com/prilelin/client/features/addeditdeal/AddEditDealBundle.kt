/*
 * Groups the optional deal context from the fragment's arguments into one value that the Koin
 * module passes on when it builds the bindings.
 */
package com.prilelin.client.features.addeditdeal

import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * Nullable fields may be null when the screen has no such context, but the two flags always have a
 * value.
 */
data class AddEditDealBundle(val activityId: String?,
                             val contact: RelatedContactEntity?,
                             val pipeline: PipelineEntity?,
                             val stage: DealStageEntity?,
                             val backToDetails: Boolean,
                             val convertWorkflow: Boolean)
