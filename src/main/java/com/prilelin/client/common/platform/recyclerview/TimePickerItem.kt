/*
 * Initial picker state; null hours or minutes fall back to the 9:00 default.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

data class TimePickerItem(
    val startHours: Int?,
    val startMinutes: Int?,
    val never: Boolean
) : HeterogeneousAdapter.Item
