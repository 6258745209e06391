/*
 * Groups a nullable deal with a list of ActivityEntity interactions and a list of calendars as one
 * heterogeneous adapter item.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealEntity

/**
 * Its interactions are ActivityEntity, whereas the past and pending items hold ProceedingEntity.
 */
data class DealOverdueActivitiesItem(
    val deal: NewDealEntity?,
    val interactions: List<ActivityEntity>,
    val calendars: List<CalendarEntity>
) : HeterogeneousAdapter.Item
