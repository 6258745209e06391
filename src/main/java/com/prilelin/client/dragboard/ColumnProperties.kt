package com.prilelin.client.dragboard

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * What one column of a BoardView is made of: its adapter, the layout manager of its list, the
 * header shown above the list and the colours behind the column and behind its items.
 */
class ColumnProperties private constructor(
    val adapter: DragItemAdapter<*, *>,
    val layoutManager: RecyclerView.LayoutManager?,
    val hasFixedItemSize: Boolean,
    val columnBackgroundColor: Int,
    val itemsSectionBackgroundColor: Int,
    val header: View?
) {

    class Builder private constructor(private val adapter: DragItemAdapter<*, *>) {
        private var layoutManager: RecyclerView.LayoutManager? = null
        private var hasFixedItemSize = false
        private var columnBackgroundColor = 0
        private var itemsSectionBackgroundColor = 0
        private var header: View? = null

        /**
         * A vertical LinearLayoutManager is used when none is given.
         */
        fun setLayoutManager(layoutManager: LinearLayoutManager?) = apply { this.layoutManager = layoutManager }

        fun setHasFixedItemSize(hasFixedItemSize: Boolean) = apply { this.hasFixedItemSize = hasFixedItemSize }

        /**
         * 0 leaves the column transparent.
         */
        fun setColumnBackgroundColor(color: Int) = apply { columnBackgroundColor = color }

        fun setItemsSectionBackgroundColor(color: Int) = apply { itemsSectionBackgroundColor = color }

        fun setHeader(header: View?) = apply { this.header = header }

        fun build() = ColumnProperties(
            adapter, layoutManager, hasFixedItemSize, columnBackgroundColor, itemsSectionBackgroundColor, header
        )

        companion object {
            fun newBuilder(adapter: DragItemAdapter<*, *>) = Builder(adapter)
        }
    }
}
