package com.prilelin.client.common.platform.recyclerview.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * For horizontal lists: [edge] dp before the first and after the last item, [between] dp between
 * neighbours.
 */
class CommonHorizontalListPaddingDecoration(
    private val between: Int,
    private val edge: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        outRect.left = if (position == 0) view.dipPx(edge) else view.dipPx(between) / 2
        outRect.right = if (position == count - 1) view.dipPx(edge) else view.dipPx(between) - view.dipPx(between) / 2
    }
}
