/*
 * Pairs a PipelineLostReasonEntity with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.PipelineLostReasonEntity

data class PipelineLostReasonItem(
	val lostReason: PipelineLostReasonEntity,
	override val text: String
) : SimpleTextAdapter.Item
