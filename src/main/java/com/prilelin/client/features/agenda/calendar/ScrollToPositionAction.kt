/*
 * Scrolls the list so the item at the given position lines up with the top, using zero offset.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager

class ScrollToPositionAction(private val layoutManager: StickyLayoutManager) : (Int) -> Unit {

    override fun invoke(position: Int) = layoutManager.scrollToPositionWithOffset(position, 0)
}
