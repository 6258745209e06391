/*
 * Adapter item pairing a DealStageEntity with an invisibleItemCount; data class equality compares
 * the id, stage and count together.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.DealStageEntity

data class MoreDealsItem(
  override val id: String,
  val stage: DealStageEntity,
  val invisibleItemCount: Int
) : StickyHeaderHeterogeneousAdapter.Item
