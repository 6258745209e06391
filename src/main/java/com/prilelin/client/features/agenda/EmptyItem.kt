/*
 * Heterogeneous sticky-header list row holding only a row id and a millisecond timestamp.
 */
package com.prilelin.client.features.agenda

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter

data class EmptyItem(
    override val id: String,
    val timeMillis: Long
) : StickyHeaderHeterogeneousAdapter.Item
