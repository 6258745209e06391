/*
 * Sticky header row for the list, holding an id and timeMillis.
 */
package com.prilelin.client.features.agenda

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderItem

data class HeaderItem(
    override val id: String,
    val timeMillis: Long
) : StickyHeaderItem
