/*
 * Sets up one deal row of the choose-deals list. A click on the row sends a DealClicked event to
 * the view's uiEvents. Each bind shows the deal name and picks the checked or unchecked checkbox
 * drawable from isSelected.
 */
package com.prilelin.client.features.choosedeals

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

private class DealItemBinder(private val chooseDealsView: ChooseDealsView) : (AdapterDelegateViewHolder<ChooseDealsView.DealItem>) -> Unit {

    override fun invoke(binder: AdapterDelegateViewHolder<ChooseDealsView.DealItem>) {
        // The listener reads binder.item only when the click happens, so it reports the deal and
        // selection bound at that moment.
        binder.itemView.setOnClickListener {
            chooseDealsView.uiEvents.accept(
                ChooseDealsView.UiEvent.DealClicked(
                    binder.item.deal,
                    binder.item.isSelected
                )
            )
        }
        // Both views are looked up once per holder, outside bind, and reused on every rebind.
        val textDealName: TextView = binder.findViewById(R.id.textview_itemchoosedeal_name)
        val imageChecked: ImageView =
            binder.findViewById(R.id.imageview_itemchoosedeal_checkbox)
        binder.bind {
            textDealName.text = binder.item.deal.name
            imageChecked.setImageDrawable(
                ContextCompat.getDrawable(
                    binder.context,
                    if (binder.item.isSelected) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )
            )
        }
    }
}
