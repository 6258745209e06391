package com.prilelin.client.common.platform.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every item the same offsets, in dp. Subclasses that group their rows override
 * getItemOffsets and read the paddings themselves.
 */
open class PaddingItemDecoration(
    val leftPadding: Int = 0,
    val topPadding: Int = 0,
    val rightPadding: Int = 0,
    val bottomPadding: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(view.dipPx(leftPadding), view.dipPx(topPadding), view.dipPx(rightPadding), view.dipPx(bottomPadding))
    }
}
