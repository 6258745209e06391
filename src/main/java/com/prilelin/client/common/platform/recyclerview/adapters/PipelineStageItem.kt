/*
 * Pairs a WorkflowStageEntity and its removeFromWorkflow and convertToDeal flags with display text
 * as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.WorkflowStageEntity

data class PipelineStageItem(
	val stage: WorkflowStageEntity,
	val removeFromWorkflow: Boolean,
	val convertToDeal: Boolean,
	override val text: String
) : SimpleTextAdapter.Item
