/*
 * Adapter item that holds only an id and a NewDealStageEntity, with no deal data, for the
 * sticky-header list.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealStageEntity

data class EmptyNewStageItem(
  override val id: String,
  val stage: NewDealStageEntity
) : StickyHeaderHeterogeneousAdapter.Item
