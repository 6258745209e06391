/*
 * Shows a list of text items in a RecyclerView, one inflated TextView row per item, and hands the
 * tapped item back to a listener. acceptItems replaces the whole list and rebinds every row.
 * onBindViewHolder copies each item's text and, for FieldValueItem entries only, colours the row
 * by isSelected: selected rows get white text on blue, others black on white.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R

/**
 * T lets a click callback receive the concrete item type, such as StageItem, without a cast.
 */
class SimpleTextAdapter<T: SimpleTextAdapter.Item> : RecyclerView.Adapter<SimpleTextAdapter.ViewHolder>() {
    interface Item {
        val text: String
    }

    var itemClickListener: ((T) -> Unit)? = null
    private var items: List<T> = listOf()

    // Callers set the listener Java-style: setItemClickListener { item -> ... }.
    @JvmName("setItemClickListenerFn")
    fun setItemClickListener(listener: (T) -> Unit) {
        itemClickListener = listener
    }

    fun acceptItems(newItems: List<T>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_simple_text,
                parent,
                false
            )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textName.text = item.text
        if (item is FieldValueItem) {
            holder.textName.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (item.isSelected) R.color.white else R.color.black
                )
            )
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    if (item.isSelected) R.color.blue else R.color.white
                )
            )
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        holder.itemView.setOnClickListener {
            // The position is read at tap time, so a row shifted by a later list change still maps
            // to its current item, and a tap that reports NO_POSITION is ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener?.invoke(items[position])
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textName: TextView = view.findViewById(R.id.textview_itemsimpletext)
    }
}
