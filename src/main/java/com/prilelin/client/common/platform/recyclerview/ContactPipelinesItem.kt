/*
 * Adapter row wrapping a list of workflow pipeline entities; as a plain class, it is compared by
 * reference.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.WorkflowPipelineEntity

class ContactPipelinesItem(
    val pipelines: List<WorkflowPipelineEntity>
) : HeterogeneousAdapter.Item
