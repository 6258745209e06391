/*
 * Draws a copy of the current group's header over the top of a vertical list as an item
 * decoration, instead of laying it out as a real child. The constructor registers an adapter
 * observer that marks the copy stale on any change. Attaching to a window installs the decoration,
 * whose onDrawOver calls drawHeader once the rows are drawn. drawHeader finds the header,
 * bindHeader binds or reuses a view holder for it, and detachHeader drops it; both report to the
 * optional StickyHeaderListener.
 */
package com.prilelin.client.common.platform.recyclerview.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.platform.recyclerview.stickyheaders.exposed.StickyHeaderListener

/**
 * A vertical list whose group headers stay on top: while the rows of a group scroll under the top
 * edge, a copy of the group's header ([StickyHeaderItem] in the adapter's items) is drawn there.
 * The next header pushes it up as it arrives.
 */
class StickyLayoutManager(
    context: Context,
    private val adapter: StickyHeaderHeterogeneousAdapter
) : LinearLayoutManager(context) {

    private var recyclerView: RecyclerView? = null
    private var listener: StickyHeaderListener? = null
    /**
     * elevate is read on every draw, and elevateHeaders invalidates the list so the shadow shows
     * or goes at once. enabled is false between clearHeader and updateHeader, and drawHeader then
     * draws nothing.
     */
    private var elevate = false
    private var enabled = true

    // The header copy and the adapter position it is bound to
    private var headerHolder: RecyclerView.ViewHolder? = null
    /**
     * NO_POSITION whenever no header is shown. detachHeader resets it but keeps headerHolder, so
     * the listener checks test this value, not the holder.
     */
    private var headerPosition = RecyclerView.NO_POSITION
    /**
     * While true, the next bindHeader rebinds even at the same position. Every adapter change and
     * every detach sets it.
     */
    private var headerDirty = true

    private val shadowPaint = Paint()

    /**
     * Any change may move items or alter the header's content, so each callback only marks the
     * copy stale rather than tracking positions.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            headerDirty = true
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            headerDirty = true
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            headerDirty = true
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            headerDirty = true
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            headerDirty = true
        }
    }

    private val headerDecoration = object : RecyclerView.ItemDecoration() {
        // onDrawOver runs after the rows are drawn, so the copy covers them.
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            drawHeader(canvas, parent)
        }
    }

    init {
        adapter.registerAdapterDataObserver(dataObserver)
    }

    /**
     * When true, the stuck header casts a shadow on the rows under it.
     */
    fun elevateHeaders(elevateHeaders: Boolean) {
        elevate = elevateHeaders
        recyclerView?.invalidate()
    }

    fun setStickyHeaderListener(listener: StickyHeaderListener?) {
        this.listener = listener
    }

    /**
     * Shows the stuck header again after [clearHeader], bound anew to the current items.
     */
    fun updateHeader() {
        enabled = true
        headerDirty = true
        recyclerView?.invalidate()
    }

    /**
     * Takes the stuck header away until [updateHeader] is called.
     */
    fun clearHeader() {
        enabled = false
        detachHeader()
        recyclerView?.invalidate()
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
        // Removing first keeps the decoration from being added twice when the list is attached
        // again.
        view.removeItemDecoration(headerDecoration)
        view.addItemDecoration(headerDecoration)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        view.removeItemDecoration(headerDecoration)
        detachHeader()
        // Cleared so that later invalidate calls from elevateHeaders, updateHeader or clearHeader
        // do nothing while detached.
        recyclerView = null
    }

    /**
     * Positions outside the items give null and so count as no header.
     */
    private fun isHeader(position: Int): Boolean = adapter.items?.getOrNull(position) is StickyHeaderItem

    private fun drawHeader(canvas: Canvas, parent: RecyclerView) {
        if (!enabled) return
        val first = findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) {
            detachHeader()
            return
        }
        // The nearest header at or above the first visible row heads the group now at the top.
        // Rows before any header get no sticky copy.
        val position = (first downTo 0).firstOrNull { isHeader(it) }
        if (position == null) {
            detachHeader()
            return
        }
        // The header row itself still stands fully in sight: nothing needs to stick.
        val headerRow = findViewByPosition(position)
        if (headerRow != null && headerRow.top >= parent.paddingTop) {
            detachHeader()
            return
        }
        // The copy is never added to the RecyclerView, so it is measured and laid out here by hand
        // before it can be drawn.
        val view = bindHeader(position, parent) ?: return

        val width = parent.width - parent.paddingLeft - parent.paddingRight
        // A wrap or match height gets UNSPECIFIED, so the copy takes its content height. A fixed
        // height is used EXACTLY, and the width is the list's inner width.
        val heightSpec = when (val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ->
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            else -> View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        // The next header pushes the stuck one up as it reaches its bottom edge.
        var offset = 0
        val last = findLastVisibleItemPosition()
        for (next in position + 1..last) {
            if (!isHeader(next)) continue
            val nextView = findViewByPosition(next) ?: continue
            val nextTop = nextView.top - parent.paddingTop
            // Only the first later header that has a view counts. For example, a 48 px copy and a
            // next header 30 px below the top padding give offset 30 - 48 = -18, so the copy is
            // drawn 18 px higher. At 48 px or more the offset stays 0.
            if (nextTop < view.measuredHeight) offset = nextTop - view.measuredHeight
            break
        }

        canvas.save()
        // The canvas is translated rather than the view re-laid out, and save and restore keep the
        // shift off later drawing.
        canvas.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + offset).toFloat())
        view.draw(canvas)
        if (elevate) {
            val shadow = SHADOW_HEIGHT * parent.resources.displayMetrics.density
            val bottom = view.measuredHeight.toFloat()
            // Below the copy, a gradient SHADOW_HEIGHT dp tall runs from SHADOW_COLOR to
            // transparent. It is rebuilt on each draw.
            shadowPaint.shader = LinearGradient(0f, bottom, 0f, bottom + shadow, SHADOW_COLOR, 0, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, bottom, view.measuredWidth.toFloat(), bottom + shadow, shadowPaint)
        }
        canvas.restore()
    }

    private fun bindHeader(position: Int, parent: RecyclerView): View? {
        // At the same position with no change since the last bind, the bound copy is drawn as it
        // is, with no rebind and no listener call.
        if (!headerDirty && position == headerPosition) return headerHolder?.itemView
        val viewType = adapter.getItemViewType(position)
        // The old holder is reused only while a header is shown and the view type matches. After
        // detachHeader a new holder is created.
        val holder = headerHolder?.takeIf { it.itemViewType == viewType && headerPosition != RecyclerView.NO_POSITION }
            ?: adapter.createViewHolder(parent, viewType)
        // The listener hears of the old header leaving only when the position or the holder
        // changes, not on a plain rebind of the same one.
        if (headerPosition != RecyclerView.NO_POSITION && (headerPosition != position || holder !== headerHolder)) {
            headerHolder?.let { listener?.headerDetached(it.itemView, headerPosition) }
        }
        adapter.onBindViewHolder(holder, position)
        // This is computed before headerPosition and headerHolder are overwritten, so it compares
        // with the previous header.
        val attached = headerPosition != position || holder !== headerHolder
        headerHolder = holder
        headerPosition = position
        headerDirty = false
        if (attached) listener?.headerAttached(holder.itemView, position)
        return holder.itemView
    }

    private fun detachHeader() {
        val holder = headerHolder
        // With headerPosition at NO_POSITION nothing was shown, so there is no call. Every draw
        // without a header calls this, yet the listener hears it at most once.
        if (holder != null && headerPosition != RecyclerView.NO_POSITION) {
            listener?.headerDetached(holder.itemView, headerPosition)
        }
        headerPosition = RecyclerView.NO_POSITION
        headerDirty = true
    }

    companion object {
        private const val SHADOW_HEIGHT = 4
        private const val SHADOW_COLOR = 0x33000000
    }
}
