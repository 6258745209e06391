/*
 * Holds what one adapter row of pending interactions needs: the interactions, calendars and deal
 * pipeline fields, plus a flag saying whether more interactions exist than the list holds.
 */
package com.prilelin.client.features.interactions.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.ProceedingEntity

internal class PendingInteractionsItem(
    val interactions: List<ProceedingEntity>,
    val calendars: List<CalendarEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>,
    val hasMoreInteractions: Boolean
) : HeterogeneousAdapter.Item
