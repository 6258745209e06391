/*
 * Pairs a PipelineEntity with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.PipelineEntity

data class PipelineItem(
	val pipeline: PipelineEntity,
	override val text: String
) : SimpleTextAdapter.Item
