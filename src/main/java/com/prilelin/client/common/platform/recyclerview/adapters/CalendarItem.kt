/*
 * Pairs a calendar entity with the text it supplies to SimpleTextAdapter.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import com.prilelin.client.domain.entities.CalendarEntity

data class CalendarItem(
    val calendar: CalendarEntity,
    override val text: String
) : SimpleTextAdapter.Item
