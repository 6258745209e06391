/*
 * Wraps an optional probability string with display text so it can be shown as a SimpleTextAdapter
 * row.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

data class ProbabilityItem(val probability: String?, override val text: String): SimpleTextAdapter.Item
