package com.prilelin.client.common.platform.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The space around the rows of a form: 16 dp on the sides, 8 dp above the first row and below the
 * last one.
 */
object FormListPaddingDecoration : RecyclerView.ItemDecoration() {

    private const val HORIZONTAL_PADDING = 16
    private const val VERTICAL_PADDING = 8

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        outRect.left = view.dipPx(HORIZONTAL_PADDING)
        outRect.right = view.dipPx(HORIZONTAL_PADDING)
        outRect.top = if (position == 0) view.dipPx(VERTICAL_PADDING) else 0
        outRect.bottom = if (position == count - 1) view.dipPx(VERTICAL_PADDING) else 0
    }
}
