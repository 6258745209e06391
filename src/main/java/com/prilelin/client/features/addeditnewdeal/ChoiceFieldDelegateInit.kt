/*
 * Sets up a list row for a field whose value is picked from options. Tapping the value text sends
 * ShowFieldValuesClicked with the field id, and the bind block fills in the label and the current
 * value each time an item is bound.
 */
package com.prilelin.client.features.addeditnewdeal

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.ChoiceFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent
import com.prilelin.client.domain.entities.formattedValue

class ChoiceFieldDelegateInit(
    private val dealView: AddEditNewDealView
) : Function1<AdapterDelegateViewHolder<ChoiceFieldItem>, Unit> {

    override fun invoke(holder: AdapterDelegateViewHolder<ChoiceFieldItem>) {
        val label = holder.findViewById<TextView>(R.id.textview_itemchoicedealdatafield_label)
        val valueText = holder.findViewById<TextView>(R.id.textview_itemchoicedealdatafield_value)
        valueText.setOnClickListener {
            dealView.uiEvents.accept(UiEvent.ShowFieldValuesClicked(holder.item.field.fieldId))
        }
        holder.bind {
            // A non-empty modifier goes in front, followed by a space. For example, modifier
            // "start" and name "date" give "Start Date".
            label.text = buildString {
                holder.item.field.modifier?.takeIf { it.isNotEmpty() }?.let { append(it.capitalize() + " ") }
                append(holder.item.field.fieldName.capitalize())
            }
            // A null or empty formatted value shows the please_select string instead.
            valueText.text = holder.item.field.formattedValue
                ?.takeIf { it.isNotEmpty() }
                ?: holder.getString(R.string.please_select)
        }
    }
}
