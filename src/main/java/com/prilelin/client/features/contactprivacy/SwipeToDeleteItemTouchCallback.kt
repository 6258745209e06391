/*
 * Lets RecyclerView rows be swiped left to delete, painting a colored background and a trash icon
 * behind each row as it moves. The constructor allows only a left swipe and no drag.
 * getMovementFlags then turns both off for owner and actions rows. onSwiped reports the swiped
 * row's adapter position through onSwipeListener, and onChildDraw paints under the row on every
 * frame. Drawables and margins are built lazily on the first drawn frame and reused after that.
 */
package com.prilelin.client.features.contactprivacy

import android.content.Context
import android.content.dip
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

class SwipeToDeleteItemTouchCallback(private val context: Context) :
    ItemTouchHelper.SimpleCallback(0, SWIPE_FLAGS) {

    /**
     * Receives the adapter position of a row once its swipe completes; while null, completed
     * swipes are reported to no one.
     */
    var onSwipeListener: ((Int) -> Unit)? = null

    private var iconMargin = 0
    private var itemMargin = 0

    private var backgroundDrawable: Drawable? = null
    private var iconDrawable: Drawable? = null

    /**
     * Set by setup so that drawables and pixel sizes are built only once, on the first onChildDraw
     * call.
     */
    private var initiated: Boolean = false

    private fun setup() {
        backgroundDrawable =
            ColorDrawable(ContextCompat.getColor(context, R.color.cpv_text_error))
        iconDrawable =
            ContextCompat.getDrawable(context, R.drawable.ic_trash_white)
        iconMargin = context.dip(32)
        itemMargin = context.dip(4)
        initiated = true
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = false

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Assumes the adapter is a HeterogeneousAdapter, and the cast throws for any other
        // adapter; getOrNull yields null for out-of-range positions such as NO_POSITION, which
        // then gets the default flags.
        val items = (recyclerView.adapter as HeterogeneousAdapter).items
        // Owner and actions rows cannot be swiped away
        return if (items.getOrNull(viewHolder.absoluteAdapterPosition) is ContactPrivacyView.OwnerItem ||
            items.getOrNull(viewHolder.absoluteAdapterPosition) is ContactPrivacyView.ActionsItem) {
            // Zero disables both swipe and drag for this row.
            0
        } else {
            // The default flags are the ones passed to SimpleCallback: swipe left, no drag.
            super.getMovementFlags(recyclerView, viewHolder)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipeListener?.invoke(viewHolder.absoluteAdapterPosition)
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val item = viewHolder.itemView

        // Skips painting for a row no longer bound to an adapter position, such as one being
        // removed.
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return

        if (!initiated) setup()

        backgroundDrawable?.run {
            // dX is negative while swiping left, so the left edge extends leftward from the right
            // edge by the swipe distance; with item.right 1000, itemMargin 12 and dX -200, the
            // bounds span 788 to 988.
            setBounds(item.right - itemMargin + dX.toInt(), item.top, item.right - itemMargin, item.bottom)
            draw(canvas)
        }

        iconDrawable?.run {
            val itemHeight = item.bottom - item.top
            val iconWidth = intrinsicWidth
            val iconHeight = intrinsicHeight

            // The icon is pinned iconMargin from the row's right edge regardless of dX, so it
            // stays still and is uncovered as the row slides away.
            val iconLeft = item.right - iconMargin - iconWidth
            val iconRight = item.right - iconMargin
            // Centers the icon vertically; for a 120 px row and a 48 px icon, iconTop is item.top
            // + 36.
            val iconTop = item.top + (itemHeight - iconHeight) / 2
            val iconBottom = iconTop + iconHeight

            setBounds(iconLeft, iconTop, iconRight, iconBottom)
            draw(canvas)
        }

        // super translates the row itself by dX, so the row is drawn shifted over the background
        // and icon painted above.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    companion object {
        /**
         * Left is the only swipe direction.
         */
        private const val SWIPE_FLAGS = ItemTouchHelper.LEFT
    }
}
