/*
 * Progress row whose id defaults to one fixed string, so default instances are equal.
 */
package com.prilelin.client.features.tasks

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter

data class ProgressBarItem(
    override val id: String = "progress_item"
) : StickyHeaderHeterogeneousAdapter.Item
