/*
 * Adapter row pairing a widget type with its count, which is kept as text.
 */
package com.prilelin.client.features.agenda.today

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.TodayWidgetType

data class TodayWidgetItem(val type: TodayWidgetType, val count: String) : HeterogeneousAdapter.Item
