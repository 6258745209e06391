/*
 * Keeps a string value apart from its shown text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class EmailItem(
  val value: String,
  override val text: String): SimpleTextAdapter.Item
