/*
 * Shows rows inflated from item_iconed_text, each with an optional start icon, a colored label and
 * an optional separator. acceptItems swaps in a new list and rebinds every row, and
 * onBindViewHolder copies each item's fields into its row's views. A click handler is set when a
 * row attaches to the window. At click time it passes the item at the row's current position to
 * itemClickListener, if one is set.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R

class IconedTextAdapter<T: IconedTextAdapter.Item> : RecyclerView.Adapter<IconedTextAdapter.ViewHolder>() {
	private var items = emptyList<T>()
	var itemClickListener: ((T) -> Unit)? = null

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
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.item_iconed_text, parent, false)
		return ViewHolder(view)
	}

	override fun getItemCount(): Int = items.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.imageStartIcon.setImageDrawable(items[position].icon)
		// A null icon sets the view to gone, so it takes no space and the text shifts into its
		// place.
		holder.imageStartIcon.isGone = items[position].icon == null
		holder.viewSeparator.isVisible = items[position].separator
		holder.textName.text = items[position].text
		// textColor is a color resource ID, not a color value, so it is resolved against the row's
		// context here.
		holder.textName.setTextColor(ContextCompat.getColor(holder.itemView.context, items[position].textColor))
	}

	override fun onViewAttachedToWindow(holder: ViewHolder) {
		holder.itemView.setOnClickListener {
			val position = holder.adapterPosition
			// NO_POSITION (-1) occurs while a row awaits layout or removal, and indexing items
			// with it would throw.
			if (position != RecyclerView.NO_POSITION) {
				itemClickListener?.invoke(items[position])
			}
		}
	}

	interface Item {
		val text: String
		val textColor: Int
		val icon: Drawable?
		val separator: Boolean
	}

	class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val imageStartIcon: ImageView = view.findViewById(R.id.imageview_itemiconedtext_icon)
		val viewSeparator: View = view.findViewById(R.id.view_itemiconedtext_separator)
		val textName: TextView = view.findViewById(R.id.textview_itemiconedtext_name)
	}
}
