/*
 * Pairs a MutePeriodType with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.MutePeriodType

data class MutePeriodItem(
	val type: MutePeriodType,
	override val text: String
) : SimpleTextAdapter.Item
