/*
 * Wraps one deal entity as a row of the sticky-header list, keyed by the id it is given.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.DealEntity

internal data class DealItem(override val id: String, val deal: DealEntity) : StickyHeaderHeterogeneousAdapter.Item
