/*
 * Sticky-header list item holding only an id, which defaults to a fixed string.
 */
package com.prilelin.client.features.deals

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderItem

data class ProgressBarItem(
    override val id: String = "progress_item"
) : StickyHeaderItem
