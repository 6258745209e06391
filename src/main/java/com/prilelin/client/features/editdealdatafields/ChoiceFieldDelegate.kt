/*
 * Sets up a choice-field row once, when its view holder is created: it finds the label and value
 * views, wires the value click to ShowFieldValuesClickListener, and registers ChoiceFieldBinder to
 * refill the row on every later bind.
 */
package com.prilelin.client.features.editdealdatafields

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.ChoiceFieldItem

internal class ChoiceFieldDelegate(private val owner: EditDealDataFieldsView,
                                   private val adapter: HeterogeneousAdapter)
    : (AdapterDelegateViewHolder<ChoiceFieldItem>) -> Unit
{
    // The lookups and the listener run once per holder, not per bind, so anything item-specific
    // must go in the binder or be read from holder.item at click time.
    override fun invoke(holder: AdapterDelegateViewHolder<ChoiceFieldItem>)
    {
        // Subviews
        val labelView: TextView =
            holder.findViewById(R.id.textview_itemchoicedealdatafield_label)
        val valueView: TextView =
            holder.findViewById(R.id.textview_itemchoicedealdatafield_value)

        // Listeners
        valueView.setOnClickListener(ShowFieldValuesClickListener(owner, holder))

        // Databinding
        holder.bind(ChoiceFieldBinder(holder, adapter, labelView, valueView))
    }
}
