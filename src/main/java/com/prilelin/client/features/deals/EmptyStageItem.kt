/*
 * Adapter item that holds only an id and a DealStageEntity, with no deal data, for the
 * sticky-header list.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.DealStageEntity

data class EmptyStageItem(
  override val id: String,
  val stage: DealStageEntity
) : StickyHeaderHeterogeneousAdapter.Item
