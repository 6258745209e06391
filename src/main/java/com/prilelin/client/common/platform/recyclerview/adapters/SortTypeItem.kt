/*
 * Wraps a sort type with its display text so it can be shown as a SimpleTextAdapter row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.SortType

data class SortTypeItem(val type: SortType, override val text: String) : SimpleTextAdapter.Item
