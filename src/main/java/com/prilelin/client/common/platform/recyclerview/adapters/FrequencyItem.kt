/*
 * Pairs an rrule Frequency with its display text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.common.vendor.rrule.Frequency

data class FrequencyItem(
  val value: Frequency,
  override val text: String
) : SimpleTextAdapter.Item
