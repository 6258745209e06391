/*
 * Wraps a NewDealPipelineEntity as a list row; stuckCount defaults to an empty string, and
 * DealsFilterBindings builds these without setting it.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealPipelineEntity

data class NewDealPipelineItem(
    val pipeline: NewDealPipelineEntity,
    val stuckCount: String = ""
) : HeterogeneousAdapter.Item
