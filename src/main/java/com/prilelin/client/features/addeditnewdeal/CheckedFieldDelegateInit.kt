/*
 * Sets up a list row for a true/false deal field. invoke runs once per view holder: it finds the
 * text and icon views, sends a TextFieldChanged event to the view's uiEvents when the row is
 * tapped, and registers a bind block that redraws the row for each item. The tap path and the draw
 * path use the same boolean parse of the field's first value string.
 */
package com.prilelin.client.features.addeditnewdeal

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.CheckedFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent

class CheckedFieldDelegateInit(
    private val dealView: AddEditNewDealView
) : Function1<AdapterDelegateViewHolder<CheckedFieldItem>, Unit> {

    override fun invoke(holder: AdapterDelegateViewHolder<CheckedFieldItem>) {
        val valueText = holder.findViewById<TextView>(R.id.textview_itemcheckboxdealdatafield_value)
        val checkedIcon = holder.findViewById<ImageView>(R.id.imageview_itemcheckboxdealdatafield_checked_icon)
        // Tapping the row sends the inverted boolean value of the field
        holder.itemView.setOnClickListener {
            // parseBoolean is true only for "true", in any letter case. So a null or empty value
            // list, or a value such as "1", counts as unchecked, and a tap on it sends "true".
            dealView.uiEvents.accept(
                UiEvent.TextFieldChanged(
                    holder.item.field.fieldId,
                    (!java.lang.Boolean.parseBoolean(holder.item.field.value?.firstOrNull())).toString()
                )
            )
        }
        holder.bind {
            valueText.text = holder.item.field.fieldName.capitalize()
            checkedIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.context,
                    if (java.lang.Boolean.parseBoolean(holder.item.field.value?.firstOrNull())) R.drawable.ic_checkbox_checked
                    else R.drawable.ic_checkbox_unchecked
                )
            )
        }
    }
}
