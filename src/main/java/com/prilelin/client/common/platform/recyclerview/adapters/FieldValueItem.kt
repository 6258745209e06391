/*
 * Holds a string value, its display text and a selection flag that defaults to false.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class FieldValueItem(
  val value: String,
  override val text: String,
  val isSelected: Boolean = false
) : SimpleTextAdapter.Item
