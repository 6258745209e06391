/*
 * Pairs a NewDealStageEntity with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.NewDealStageEntity

data class NewDealStageItem(
	val stage: NewDealStageEntity,
	override val text: String
) : SimpleTextAdapter.Item
