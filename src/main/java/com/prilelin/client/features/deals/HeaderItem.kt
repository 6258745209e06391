/*
 * Sticky header item carrying an id and a text label.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderItem

data class HeaderItem(
  override val id: String,
  val label: String
) : StickyHeaderItem
