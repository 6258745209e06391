/*
 * Wraps an activity entity and its time in milliseconds as a sticky-header adapter item keyed by
 * id.
 */
package com.prilelin.client.features.agenda

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.ActivityEntity

data class ActivityItem(
    override val id: String,
    val activity: ActivityEntity,
    val timeMillis: Long
) : StickyHeaderHeterogeneousAdapter.Item
