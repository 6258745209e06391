/*
 * Wraps a contacts pipeline entity as a row item for HeterogeneousAdapter.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactsPipelineEntity

class WorkflowPipelineItem(val pipeline: ContactsPipelineEntity) : HeterogeneousAdapter.Item
