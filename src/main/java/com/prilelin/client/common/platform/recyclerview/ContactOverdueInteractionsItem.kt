/*
 * Adapter row carrying a list of activity entities with calendar and deal pipeline field lists; as
 * a plain class, two instances are equal only by reference.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity

class ContactOverdueInteractionsItem(
    val interactions: List<ActivityEntity>,
    val calendars: List<CalendarEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>
) : HeterogeneousAdapter.Item
