package com.prilelin.client.common.platform.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Insets every row by [horizontal] dp on both sides and puts [vertical] dp between rows. The first
 * row gets no space above it and the last none below it.
 */
class CommonListPaddingDecoration(
    private val horizontal: Int,
    private val vertical: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = view.dipPx(horizontal)
        outRect.right = view.dipPx(horizontal)
        outRect.top = if (position > 0) view.dipPx(vertical) else 0
        outRect.bottom = 0
    }
}
