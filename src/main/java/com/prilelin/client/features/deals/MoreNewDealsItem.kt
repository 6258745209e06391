/*
 * Counterpart of MoreDealsItem for NewDealStageEntity stages, with the same id and
 * invisibleItemCount; data class equality compares all three fields.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealStageEntity

data class MoreNewDealsItem(
  override val id: String,
  val stage: NewDealStageEntity,
  val invisibleItemCount: Int
) : StickyHeaderHeterogeneousAdapter.Item
