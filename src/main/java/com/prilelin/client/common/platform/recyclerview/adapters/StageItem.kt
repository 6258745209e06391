/*
 * Wraps a deal stage entity with its display text so it can be shown as a SimpleTextAdapter row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.DealStageEntity

data class StageItem(val stage: DealStageEntity, override val text: String): SimpleTextAdapter.Item
