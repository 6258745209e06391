/*
 * Groups a nullable deal with a list of ProceedingEntity interactions and a list of calendars as
 * one heterogeneous adapter item.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.ProceedingEntity

/**
 * Has the same fields as DealPendingActivitiesItem, so only the class tells the two apart.
 */
data class DealPastActivitiesItem(
    val deal: NewDealEntity?,
    val interactions: List<ProceedingEntity>,
    val calendars: List<CalendarEntity>
) : HeterogeneousAdapter.Item
