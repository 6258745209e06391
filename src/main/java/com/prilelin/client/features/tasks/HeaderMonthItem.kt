package com.prilelin.client.features.tasks

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderItem

/**
 * Header row for the completed tasks of one month, or of one earlier year, in a sticky-header
 * list; name is the title shown.
 */
data class HeaderMonthItem(
    override val id: String,
    val name: String
) : StickyHeaderItem
