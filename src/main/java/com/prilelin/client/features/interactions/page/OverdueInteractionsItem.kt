/*
 * Defines the adapter item for overdue interactions, a list of activities bundled with calendars
 * and deal pipeline fields.
 */
package com.prilelin.client.features.interactions.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity

class OverdueInteractionsItem(
    val interactions: List<ActivityEntity>,
    val calendars: List<CalendarEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>
) : HeterogeneousAdapter.Item
