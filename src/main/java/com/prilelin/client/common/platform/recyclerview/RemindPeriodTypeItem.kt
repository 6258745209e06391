/*
 * Adapter row for a reminder period option with a selection flag; days is 0 unless the caller
 * supplies it.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.RemindPeriodType

class RemindPeriodTypeItem (val period: RemindPeriodType,
                            val selected: Boolean,
                            val days: Int = 0) : HeterogeneousAdapter.Item
