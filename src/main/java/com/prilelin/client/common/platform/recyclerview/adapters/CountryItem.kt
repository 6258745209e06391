/*
 * Keeps a string value apart from its shown text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class CountryItem(
  val value: String,
  override val text: String
) : SimpleTextAdapter.Item
