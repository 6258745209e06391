/*
 * Wraps a workflow stage entity with its display text so it can be shown as a SimpleTextAdapter
 * row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.WorkflowStageEntity

data class WorkflowStageItem(val stage: WorkflowStageEntity, override val text: String) : SimpleTextAdapter.Item
