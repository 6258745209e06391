/*
 * Returns true when a position lies outside the range the layout manager reports as visible. For
 * example, with items 4 to 9 visible, positions 3 and 10 are offscreen and 4 is not.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager

class OffscreenPositionPredicate(
    private val layoutManager: StickyLayoutManager
) : (Int) -> Boolean {

    override fun invoke(position: Int): Boolean {
        return (position < layoutManager.findFirstVisibleItemPosition() ||
                position > layoutManager.findLastVisibleItemPosition())
    }
}
