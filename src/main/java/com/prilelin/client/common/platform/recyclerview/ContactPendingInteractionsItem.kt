/*
 * Adapter row carrying proceeding entities with calendar and deal pipeline field lists; its fields
 * have the same types as the past row's, so only the class tells them apart.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.ProceedingEntity

class ContactPendingInteractionsItem(
    val interactions: List<ProceedingEntity>,
    val calendars: List<CalendarEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>
) : HeterogeneousAdapter.Item
