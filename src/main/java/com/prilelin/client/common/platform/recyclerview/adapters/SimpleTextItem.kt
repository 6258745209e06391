/*
 * A SimpleTextAdapter row that carries nothing but its display text.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class SimpleTextItem(override val text: String) : SimpleTextAdapter.Item
