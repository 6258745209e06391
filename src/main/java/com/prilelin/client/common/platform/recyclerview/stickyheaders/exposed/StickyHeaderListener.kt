package com.prilelin.client.common.platform.recyclerview.stickyheaders.exposed

import android.view.View

/**
 * Told when a header starts or stops standing at the top of its list. The position is the
 * header's adapter position.
 */
interface StickyHeaderListener {
    fun headerAttached(headerView: View, adapterPosition: Int)
    fun headerDetached(headerView: View, adapterPosition: Int)
}
