package com.prilelin.client.common.platform.recyclerview.decorations

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A thin line under every row but the last. The line starts [startDividerPadding] dp from the
 * list's start and stops [endDividerPadding] dp before its end. The margins, in dp, are added
 * around every row.
 */
open class LineDividerItemDecoration(
    private val startDividerPadding: Int = 16,
    private val endDividerPadding: Int = 0,
    private val marginStartDp: Int = 0,
    private val marginTopDp: Int = 0,
    private val marginEndDp: Int = 0,
    private val marginBottomDp: Int = 0
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = DIVIDER_COLOR
        style = Paint.Style.FILL
    }

    /**
     * False when the line is drawn over the bottom edge of the row instead of below it.
     */
    protected open val reservesLineSpace: Boolean = true

    /**
     * Rows for which this returns false get no line under them.
     */
    protected open fun hasDivider(parent: RecyclerView, position: Int): Boolean =
        position != RecyclerView.NO_POSITION && position < (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        outRect.left = view.dipPx(if (rtl) marginEndDp else marginStartDp)
        outRect.right = view.dipPx(if (rtl) marginStartDp else marginEndDp)
        outRect.top = view.dipPx(marginTopDp)
        outRect.bottom = view.dipPx(marginBottomDp) + if (reservesLineSpace && hasDivider(parent, position)) view.dipPx(DIVIDER_HEIGHT) else 0
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val left = parent.paddingLeft + parent.dipPx(if (rtl) endDividerPadding else startDividerPadding)
        val right = parent.width - parent.paddingRight - parent.dipPx(if (rtl) startDividerPadding else endDividerPadding)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (!hasDivider(parent, position)) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin +
                child.translationY.toInt() + parent.dipPx(marginBottomDp) -
                (if (reservesLineSpace) 0 else parent.dipPx(DIVIDER_HEIGHT))
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + parent.dipPx(DIVIDER_HEIGHT)).toFloat(), paint)
        }
    }

    companion object {
        private const val DIVIDER_HEIGHT = 1f
        private const val DIVIDER_COLOR = 0xFFE6E8EB.toInt()
    }
}
