/*
 * Defines the adapter item for past interactions, which holds proceedings rather than activities
 * alongside the same calendar and deal field lists.
 */
package com.prilelin.client.features.interactions.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.ProceedingEntity

/**
 * hasMoreInteractions is carried as a plain flag beside the list.
 */
class PastInteractionsItem(
    val interactions: List<ProceedingEntity>,
    val calendars: List<CalendarEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>,
    val hasMoreInteractions: Boolean
) : HeterogeneousAdapter.Item
