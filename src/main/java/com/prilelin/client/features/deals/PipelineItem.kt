/*
 * Wraps a PipelineEntity as a list row; DealsFilterBindings lists these after the new-deal
 * pipeline rows.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.PipelineEntity

data class PipelineItem(
    val pipeline: PipelineEntity
) : HeterogeneousAdapter.Item
