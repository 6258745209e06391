/*
 * List row pairing an EventEntity with its own id and a millisecond timestamp. Data-class equality
 * compares all three.
 */
package com.prilelin.client.features.agenda

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.EventEntity

data class PhoneEventItem(
    override val id: String,
    val event: EventEntity,
    val timeMillis: Long
) : StickyHeaderHeterogeneousAdapter.Item
