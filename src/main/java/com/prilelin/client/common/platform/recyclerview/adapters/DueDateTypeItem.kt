/*
 * Pairs a DueDateType with its display text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.DueDateType

data class DueDateTypeItem(
  val type: DueDateType,
  override val text: String
) : SimpleTextAdapter.Item
