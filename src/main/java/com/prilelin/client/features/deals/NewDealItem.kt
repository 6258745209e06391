/*
 * Wraps a NewDealEntity with an id so it can be a row in a sticky-header heterogeneous list.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealEntity

data class NewDealItem(
    override val id: String,
    val deal: NewDealEntity
) : StickyHeaderHeterogeneousAdapter.Item
