/*
 * Pairs an all-day event notification time type with the text a simple text adapter shows.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.common.entities.NotificationAllDayEventTimeType

data class NotificationAllDayEventTimeTypeItem(
    val type: NotificationAllDayEventTimeType,
    override val text: String
) : SimpleTextAdapter.Item
