/*
 * Pairs a NotificationTimeType with its display text as a SimpleTextAdapter.Item.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.NotificationTimeType

data class NotificationTimeTypeItem(
	val type: NotificationTimeType,
	override val text: String
) : SimpleTextAdapter.Item
