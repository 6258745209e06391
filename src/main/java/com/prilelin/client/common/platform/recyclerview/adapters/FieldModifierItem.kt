/*
 * Pairs a modifier string with its display text as a SimpleTextAdapter item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class FieldModifierItem(
  val modifier: String,
  override val text: String): SimpleTextAdapter.Item
