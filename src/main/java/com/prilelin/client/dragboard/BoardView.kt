/*
 * Columns live in one horizontal LinearLayout inside the scroll view and are mirrored by a list of
 * Column records, so one index reaches both a column's views and its adapter. Outside a drag,
 * touches go both to a gesture detector and to the normal scroll handling. A long press starts a
 * drag; from then on dispatchTouchEvent keeps every event, dispatchDraw paints a snapshot of the
 * row at the finger, and a runnable reposts itself each tick to scroll near the edges. Lifting the
 * finger moves the item between adapters. Scroll changes outside a drag move the focus, and flings
 * and releases can snap to a column.
 */
package com.prilelin.client.dragboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A board of columns side by side that scrolls horizontally; each column is a header above a
 * vertical list (see ColumnProperties). A long press on an item picks it up; it follows the finger
 * (the board and the lists scroll when it nears their edges) and is put down in the column and at
 * the place under the finger when the finger lifts. The listener is then told where it came from
 * and where it went. The listener also hears which column is in focus as the board scrolls.
 */
class BoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    enum class ColumnSnapPosition { LEFT, CENTER, RIGHT }

    /**
     * fromRow and toRow are adapter positions; toRow is counted after the item has left its old
     * list, so within one column it ignores the moved item.
     */
    interface BoardListener {
        fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int)
        /**
         * oldColumn is -1 the first time any column gains focus, and again after clearBoard.
         */
        fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int)
    }

    /**
     * A listener with nothing to do by default; override what is needed.
     */
    open class BoardListenerAdapter : BoardListener {
        override fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int) {}
        override fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int) {}
    }

    private class Column(
        val view: LinearLayout,
        val header: View?,
        val recyclerView: RecyclerView,
        val adapter: DragItemAdapter<*, *>
    )

    private val columnsLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    private val columns = mutableListOf<Column>()

    private var boardListener: BoardListener? = null
    private var snapToColumnWhenDragging = true
    /**
     * In landscape only this flag decides snapping; snapToColumnsWhenScrolling applies in other
     * orientations (see snapping).
     */
    private var snapToColumnInLandscape = false
    private var snapToColumnsWhenScrolling = true
    private var snapPosition = ColumnSnapPosition.CENTER
    /**
     * -1 means no focus; updateFocusedColumn skips negative values, so only clearBoard sets it
     * back to -1.
     */
    private var focusedColumn = -1
    /**
     * Set when fling starts a column snap, so the ACTION_UP handled right after it does not start
     * a second snap; the next ACTION_DOWN clears it.
     */
    private var flinging = false

    //region Drag state
    private var dragging = false
    private var dragFromColumn = -1
    private var dragFromRow = -1
    private var dragItemView: View? = null
    /**
     * Snapshot of the row that dispatchDraw paints at the finger; when it is null the drag still
     * works, but nothing floats under the finger.
     */
    private var dragBitmap: Bitmap? = null
    /**
     * Where in the row the finger pressed, so the snapshot keeps that point under the finger
     * instead of jumping to its corner.
     */
    private var dragTouchOffsetX = 0f
    private var dragTouchOffsetY = 0f
    /**
     * Finger position in the board's visible area, not in the scrolled content; scrollX is added
     * wherever content positions are needed.
     */
    private var dragX = 0f
    private var dragY = 0f
    /**
     * An alpha of 220 out of 255 draws the snapshot about 86% opaque.
     */
    private val dragPaint = Paint().apply { alpha = 220 }
    //endregion

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            startDrag(e)
        }
    })

    /**
     * While a drag lasts, each tick scrolls the board when the finger is in the outer eighth of
     * its width, and scrolls the list under the finger when it is in the outer eighth of that
     * list's height. Example: a 1080 px board at density 3 has a 135 px edge and moves 36 px per
     * tick.
     */
    private val autoScroll = object : Runnable {
        override fun run() {
            if (!dragging) return
            val edge = width / 8f
            val step = (resources.displayMetrics.density * 12).roundToInt()
            when {
                dragX < edge -> scrollBy(-step, 0)
                dragX > width - edge -> scrollBy(step, 0)
            }
            columnAt(dragX)?.let { index ->
                val list = columns[index].recyclerView
                val top = yInBoard(list)
                val listEdge = list.height / 8f
                when {
                    dragY < top + listEdge -> list.scrollBy(0, -step)
                    dragY > top + list.height - listEdge -> list.scrollBy(0, step)
                }
            }
            // Scrolling may recycle the dimmed row's view, so the view is looked up again after
            // each tick.
            refreshDragItemView()
            postDelayed(this, AUTO_SCROLL_INTERVAL_MS)
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        addView(columnsLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    //region Settings

    fun setBoardListener(listener: BoardListener?) {
        boardListener = listener
    }

    fun setSnapToColumnWhenDragging(snap: Boolean) {
        snapToColumnWhenDragging = snap
    }

    fun setSnapToColumnInLandscape(snap: Boolean) {
        snapToColumnInLandscape = snap
    }

    fun setSnapToColumnsWhenScrolling(snap: Boolean) {
        snapToColumnsWhenScrolling = snap
    }

    fun setColumnSnapPosition(position: ColumnSnapPosition) {
        snapPosition = position
    }

    //endregion

    //region Columns

    fun addColumn(properties: ColumnProperties): RecyclerView {
        // Splitting is turned off so that a second finger is not sent to another child of the list
        // as a separate stream of events.
        val recyclerView = RecyclerView(context).apply {
            layoutManager = properties.layoutManager ?: LinearLayoutManager(context)
            setHasFixedSize(properties.hasFixedItemSize)
            adapter = properties.adapter
            setBackgroundColor(properties.itemsSectionBackgroundColor)
            isMotionEventSplittingEnabled = false
        }
        val columnView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(properties.columnBackgroundColor)
        }
        // A header still attached elsewhere is detached first, because Android refuses to add a
        // view that already has a parent.
        properties.header?.let { header ->
            (header.parent as? ViewGroup)?.removeView(header)
            columnView.addView(header, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        val itemsSection = FrameLayout(context)
        itemsSection.addView(recyclerView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        columnView.addView(itemsSection, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The width is fixed here; onSizeChanged recomputes it for every column when the board's
        // width changes.
        columnsLayout.addView(columnView, LinearLayout.LayoutParams(columnWidth(), LayoutParams.MATCH_PARENT))
        columns.add(Column(columnView, properties.header, recyclerView, properties.adapter))
        return recyclerView
    }

    /**
     * The drag is ended first, which also stops autoScroll, whose runs index columns by
     * dragFromColumn.
     */
    fun clearBoard() {
        cancelDrag()
        columnsLayout.removeAllViews()
        columns.clear()
        focusedColumn = -1
    }

    val columnCount: Int
        get() = columns.size

    fun getAdapter(column: Int): DragItemAdapter<*, *> = columns[column].adapter

    fun getHeaderView(column: Int): View? = columns.getOrNull(column)?.header

    fun getRecyclerView(column: Int): RecyclerView = columns[column].recyclerView

    //endregion

    //region Scrolling

    fun scrollToColumn(column: Int, animate: Boolean) {
        if (columns.isEmpty()) return
        // Out-of-range columns are clamped: -1 goes to the first column and any large value to the
        // last.
        val index = column.coerceIn(0, columns.size - 1)
        if (width == 0) {
            // Not laid out yet: the target is known only after layout.
            post { scrollToColumn(index, false) }
            return
        }
        val x = columnScrollX(index)
        if (animate) smoothScrollTo(x, 0) else scrollTo(x, 0)
        updateFocusedColumn(index)
    }

    fun scrollToItem(column: Int, row: Int, animate: Boolean) {
        // An unknown column does nothing; a row outside the adapter's range still scrolls the
        // board to the column but leaves the list where it is.
        if (column !in columns.indices) return
        scrollToColumn(column, animate)
        val list = columns[column].recyclerView
        val count = list.adapter?.itemCount ?: 0
        if (row in 0 until count) {
            if (animate) list.smoothScrollToPosition(row) else list.scrollToPosition(row)
        }
    }

    /**
     * While width is still 0, the screen width is used instead. Landscape fits two columns;
     * otherwise a column takes 85% of the width, e.g. 918 px of a 1080 px board.
     */
    private fun columnWidth(): Int {
        val boardWidth = if (width > 0) width else resources.displayMetrics.widthPixels
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return if (landscape) boardWidth / 2 else (boardWidth * COLUMN_WIDTH_FRACTION).roundToInt()
    }

    /**
     * Gives the scrollX that lines the column up with snapPosition. Example: on a 1000 px board,
     * an 850 px column at left 850 gives 850 for LEFT, 850 - 75 = 775 for CENTER and 1700 - 1000 =
     * 700 for RIGHT, before clamping.
     */
    private fun columnScrollX(index: Int): Int {
        val column = columns[index].view
        val x = when (snapPosition) {
            ColumnSnapPosition.LEFT -> column.left
            ColumnSnapPosition.CENTER -> column.left - (width - column.width) / 2
            ColumnSnapPosition.RIGHT -> column.right - width
        }
        // The maximum is floored at 0 because coerceIn throws when the maximum is below the
        // minimum, which happens when all columns fit on screen.
        return x.coerceIn(0, (columnsLayout.width - width).coerceAtLeast(0))
    }

    /**
     * Index of the column whose middle is nearest the middle of the visible area; ties go to the
     * lower index, and no columns give -1.
     */
    private fun closestColumn(): Int {
        val center = scrollX + width / 2
        return columns.indices.minByOrNull { abs((columns[it].view.left + columns[it].view.right) / 2 - center) } ?: -1
    }

    private fun snapping(): Boolean {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return if (landscape) snapToColumnInLandscape else snapToColumnsWhenScrolling
    }

    /**
     * Only width changes matter. The focused column is scrolled back into place in a post, after
     * the new widths have been laid out.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) {
            val columnWidth = columnWidth()
            columns.forEach { it.view.layoutParams = it.view.layoutParams.apply { width = columnWidth } }
            val focused = focusedColumn
            if (focused >= 0) post { scrollToColumn(focused, false) }
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!dragging) updateFocusedColumn(closestColumn())
    }

    private fun updateFocusedColumn(column: Int) {
        if (column < 0 || column == focusedColumn) return
        val old = focusedColumn
        focusedColumn = column
        boardListener?.onFocusedColumnChanged(old, column)
    }

    override fun fling(velocityX: Int) {
        if (!snapping() || columns.isEmpty()) {
            super.fling(velocityX)
            return
        }
        flinging = true
        // A fling moves one column in its direction.
        val current = closestColumn()
        // Example: nearest column 2 with positive velocity gives 3; clamping keeps a fling past
        // the last column on the last column.
        val target = if (velocityX > 0) current + 1 else current - 1
        scrollToColumn(target.coerceIn(0, columns.size - 1), true)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) flinging = false
        val handled = super.onTouchEvent(ev)
        // A release or cancel with no fling settles the board on the nearest column.
        if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) &&
            !flinging && snapping() && columns.isNotEmpty()
        ) {
            scrollToColumn(closestColumn(), true)
        }
        return handled
    }

    //endregion

    //region Dragging

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // During a drag every event is consumed here, so neither the lists nor the scroll logic
        // see it.
        if (dragging) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    dragX = ev.x
                    dragY = ev.y
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    dragX = ev.x
                    dragY = ev.y
                    endDrag()
                }
                // A cancelled gesture leaves the item where it was, and the listener is not
                // called.
                MotionEvent.ACTION_CANCEL -> cancelDrag()
            }
            return true
        }
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The press is turned into the list's own coordinates: board x plus scrollX gives content x,
     * minus the list's left in the content. Example: e.x 100, scrollX 900 and a list at 850 give
     * listX 150.
     */
    private fun startDrag(e: MotionEvent) {
        val columnIndex = columnAt(e.x) ?: return
        val list = columns[columnIndex].recyclerView
        val listX = e.x + scrollX - xInContent(list)
        val listY = e.y - yInBoard(list)
        val child = list.findChildViewUnder(listX, listY) ?: return
        val row = list.getChildAdapterPosition(child)
        if (row == RecyclerView.NO_POSITION) return

        dragging = true
        dragFromColumn = columnIndex
        dragFromRow = row
        dragItemView = child
        // Sizes are at least 1 px because createBitmap rejects 0; any failure, such as running out
        // of memory, leaves the bitmap null.
        dragBitmap = runCatching {
            Bitmap.createBitmap(child.width.coerceAtLeast(1), child.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { child.draw(Canvas(it)) }
        }.getOrNull()
        dragTouchOffsetX = listX - child.left
        dragTouchOffsetY = listY - child.top
        dragX = e.x
        dragY = e.y
        child.alpha = DRAGGED_ITEM_ALPHA
        parent?.requestDisallowInterceptTouchEvent(true)

        // The lists stop following the gesture that became a drag.
        val cancel = MotionEvent.obtain(e).apply { action = MotionEvent.ACTION_CANCEL }
        super.dispatchTouchEvent(cancel)
        cancel.recycle()

        postDelayed(autoScroll, AUTO_SCROLL_INTERVAL_MS)
        invalidate()
    }

    private fun endDrag() {
        val fromColumn = dragFromColumn
        val fromRow = dragFromRow
        val toColumn = columnAt(dragX) ?: fromColumn
        val target = columns[toColumn].recyclerView
        val toRow = dropRow(target, toColumn == fromColumn)
        finishDrag()

        // Both adapters have changed and notified their lists before the listener hears about the
        // move.
        val item = columns[fromColumn].adapter.removeItemAt(fromRow)
        columns[toColumn].adapter.addAnyItemAt(toRow, item)
        if (toColumn != fromColumn && snapToColumnWhenDragging) scrollToColumn(toColumn, true)
        boardListener?.onItemDragEnded(fromColumn, fromRow, toColumn, toRow)
    }

    private fun cancelDrag() {
        if (dragging) finishDrag()
    }

    /**
     * If the row was recycled while scrolling, the old view gets full alpha back, and the view now
     * showing the row, if any, is dimmed instead.
     */
    private fun refreshDragItemView() {
        val current = columns[dragFromColumn].recyclerView.findViewHolderForAdapterPosition(dragFromRow)?.itemView
        if (current === dragItemView) return
        dragItemView?.alpha = 1f
        dragItemView = current
        current?.alpha = DRAGGED_ITEM_ALPHA
    }

    /**
     * Shared by endDrag and cancelDrag; dragFromColumn and dragFromRow keep their values
     * afterwards.
     */
    private fun finishDrag() {
        dragging = false
        removeCallbacks(autoScroll)
        dragItemView?.alpha = 1f
        dragItemView = null
        dragBitmap = null
        invalidate()
    }

    /**
     * Where the item lands in [list]: the place of the row under the finger, or the end of the list
     * below its last row.
     */
    private fun dropRow(list: RecyclerView, sameColumn: Boolean): Int {
        val count = list.adapter?.itemCount ?: 0
        // In the same column the item is still counted, so the last place is count - 1. Example:
        // dropping below the last of 5 rows gives 4, which is the end once the item is removed;
        // another column with 3 rows gives 3.
        val lastIndex = if (sameColumn) count - 1 else count
        val listX = (list.width / 2).toFloat()
        val listY = dragY - yInBoard(list)
        val child = list.findChildViewUnder(listX, listY)
        val row = when {
            child != null -> list.getChildAdapterPosition(child)
            // Above the list's top the first visible row is used, or 0 when the layout manager is
            // not linear.
            listY < 0 -> (list.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            else -> lastIndex
        }
        // An empty list gives 0, and NO_POSITION (-1) from a row that is changing becomes 0.
        return row.coerceIn(0, lastIndex.coerceAtLeast(0))
    }

    /**
     * Board x is turned into content x. A point left of all columns gives 0, any other miss gives
     * the last column, and no columns give null.
     */
    private fun columnAt(boardX: Float): Int? {
        val x = boardX + scrollX
        return columns.indices.firstOrNull { x >= columns[it].view.left && x < columns[it].view.right }
            ?: if (columns.isEmpty()) null else if (x < columns.first().view.left) 0 else columns.size - 1
    }

    private fun xInContent(view: View): Float {
        var x = 0f
        var current: View? = view
        while (current != null && current !== this) {
            x += current.left
            current = current.parent as? View
        }
        return x
    }

    private fun yInBoard(view: View): Float {
        var y = 0f
        var current: View? = view
        while (current != null && current !== this) {
            y += current.top
            current = current.parent as? View
        }
        return y
    }

    /**
     * Drawn after the children so it sits on top; this canvas uses content coordinates, so scrollX
     * is added to the board x.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val bitmap = dragBitmap
        if (dragging && bitmap != null) {
            canvas.drawBitmap(bitmap, scrollX + dragX - dragTouchOffsetX, dragY - dragTouchOffsetY, dragPaint)
        }
    }

    //endregion

    private companion object {
        const val COLUMN_WIDTH_FRACTION = 0.85f
        const val DRAGGED_ITEM_ALPHA = 0.3f
        const val AUTO_SCROLL_INTERVAL_MS = 16L
    }
}
