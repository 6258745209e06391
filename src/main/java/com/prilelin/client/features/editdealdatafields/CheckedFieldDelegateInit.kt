/*
 * Sets up list rows for checkbox fields. A tap on a row sends the opposite of the current value as
 * a TextFieldChanged event. Each bind picks a bordered background from the groups of the
 * neighbouring rows and shows the field name and a checked or unchecked icon. The row does not
 * change its own icon on a tap; the icon only changes when the row is bound again with a new
 * value.
 */
package com.prilelin.client.features.editdealdatafields

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DealDataFieldItem

class CheckedFieldDelegateInit(private val dealDataFieldsView: EditDealDataFieldsView,
                               private val adapter: HeterogeneousAdapter)
    : (AdapterDelegateViewHolder<EditDealDataFieldsView.CheckedFieldItem>) -> Unit {

    /**
     * Runs once for each new holder, so the views are looked up once and reused by the click
     * listener and by every bind.
     */
    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<EditDealDataFieldsView.CheckedFieldItem>) {
        val textFieldValue: TextView =
            adapterDelegate.findViewById(R.id.textview_itemcheckboxdealdatafield_value)

        val checkedFieldType: ImageView =
            adapterDelegate.findViewById(R.id.imageview_itemcheckboxdealdatafield_checked_icon)

        // The first entry of value counts as true only if it reads "true", ignoring case; a
        // missing value counts as false. So a field with no value sends "true", and a field
        // holding "TRUE" sends "false".
        adapterDelegate.itemView.setOnClickListener {
            dealDataFieldsView.uiEvents.accept(
                EditDealDataFieldsView.UiEvent.TextFieldChanged(
                    adapterDelegate.item.field.fieldId,
                    (!adapterDelegate.item.field.value?.firstOrNull().toBoolean()).toString())
            )
        }

        // Runs each time the holder is bound, so the neighbour checks see the adapter's list as it
        // is at that moment.
        adapterDelegate.bind({

            // The background shape depends on whether the neighbouring fields belong to the same group
            val isFirstField: Boolean = adapterDelegate.adapterPosition == 0
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is DealDataFieldItem
                    && (adapter.items.getOrNull(
                adapterDelegate.adapterPosition - 1
            ) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

            // Example: with rows A(g1), B(g1), C(g2), the row at position 1 follows A of the same
            // group, so it is not first, and C's group differs, so it is last. A neighbour that is
            // not a DealDataFieldItem does not end the group.
            val isLastField: Boolean = adapterDelegate.adapterPosition == adapter.items.size - 1
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) is DealDataFieldItem
                    && (adapter.items.getOrNull(
                adapterDelegate.adapterPosition + 1
            ) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

            adapterDelegate.itemView.background = ContextCompat.getDrawable(
                adapterDelegate.context, when {
                    // The combined case must come first, because a single-row group matches both
                    // of the checks below.
                    isFirstField && isLastField -> R.drawable.background_rounded_full_bordered
                    isFirstField -> R.drawable.background_rounded_top_bordered
                    isLastField -> R.drawable.background_rounded_botom_bordered
                    else -> R.drawable.background_sides_bordered
                }
            )

            textFieldValue.text = adapterDelegate.item.field.fieldName.capitalize()
            // Uses the same rule for reading the value as the click listener, so the icon shows
            // the state that a tap will invert.
            checkedFieldType.setImageDrawable(
                ContextCompat.getDrawable(
                    adapterDelegate.context,
                    if (adapterDelegate.item.field.value?.firstOrNull().toBoolean()) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )
            )
        })
    }
}
