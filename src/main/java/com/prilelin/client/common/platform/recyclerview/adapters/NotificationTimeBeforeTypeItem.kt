/*
 * Pairs an AlertTimeBeforeType with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.AlertTimeBeforeType

data class NotificationTimeBeforeTypeItem(
	val type: AlertTimeBeforeType,
	override val text: String
) : SimpleTextAdapter.Item
