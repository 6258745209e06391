package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter

/**
 * The spinner row at the end of a list while more rows load. It fits both plain and sticky-header
 * lists. Instances made with the default id are equal.
 */
data class ProgressBarItem(
    override val id: String = "progress_item"
) : HeterogeneousAdapter.Item, StickyHeaderHeterogeneousAdapter.Item
