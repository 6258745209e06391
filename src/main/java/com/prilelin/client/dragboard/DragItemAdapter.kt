package com.prilelin.client.dragboard

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter of one board column. Its items are moved between columns by BoardView, so each item
 * has an id that is unique on the whole board.
 */
abstract class DragItemAdapter<T, VH : RecyclerView.ViewHolder>(itemList: List<T>) : RecyclerView.Adapter<VH>() {

    var itemList: MutableList<T> = itemList.toMutableList()
        private set

    init {
        setHasStableIds(true)
    }

    abstract fun getUniqueItemId(position: Int): Long

    override fun getItemId(position: Int): Long = getUniqueItemId(position)

    override fun getItemCount(): Int = itemList.size

    internal fun removeItemAt(position: Int): T {
        val item = itemList.removeAt(position)
        notifyItemRemoved(position)
        return item
    }

    internal fun addItemAt(position: Int, item: T) {
        itemList.add(position, item)
        notifyItemInserted(position)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun addAnyItemAt(position: Int, item: Any?) = addItemAt(position, item as T)
}
