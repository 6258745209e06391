/*
 * Renders a checkbox-style contact data field row in the add/edit contact list and turns taps into
 * UI events pushed to the page view's uiEvents. The views are looked up and the click listeners
 * attached once per invoke. The bind block then runs again on every bind and compares group ids
 * with the neighbouring adapter items to find where the row sits in its group. That position picks
 * the rounded background, whether the group icon and title show, and whether the add link appears.
 * The checked state lives in the field's value string, and a tap sends the negated state back as
 * an event rather than redrawing the row itself.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import android.content.getDataFieldIcon
import android.view.getCustomFieldLogoResourceId
import android.view.visibility
import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.showGroupLogo

class CheckedFieldHolderBinder(
    private val pageView: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (AdapterDelegateViewHolder<AddEditContactDataPageView.CheckedFieldItem>) -> Unit {

    /**
     * Everything before bind runs once per call, so the listeners read holder.item when clicked
     * and act on whichever item is bound at that moment.
     */
    override fun invoke(holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CheckedFieldItem>) {

        val textFieldTitle = holder.findViewById<TextView>(R.id.textview_itemcheckboxcontactdatafield_title)
        val iconFieldType = holder.findViewById<ImageView>(R.id.imageview_itemcheckboxcontactdatafield_icon)
        val textFieldValue = holder.findViewById<TextView>(R.id.textview_itemcheckboxcontactdatafield_value)
        val checkedFieldType = holder.findViewById<ImageView>(R.id.imageview_itemcheckboxcontactdatafield_checked_icon)
        val textFieldAdd = holder.findViewById<TextView>(R.id.textview_itemcheckboxcontactdatafield_add_value)


        holder.itemView.setOnClickListener {
            val value = holder.item.field.value
            // Sends the inverse of what the bind block draws: the value's first character goes
            // through toBoolean, is negated and sent as the text "true" or "false".
            pageView.uiEvents.accept(
                AddEditContactDataPageView.UiEvent.TextFieldChanged(holder.item.field.fieldId, (!value?.firstOrNull().toBoolean()).toString())
            )
        }

        textFieldAdd.setOnClickListener {
            pageView.uiEvents.accept(
                AddEditContactDataPageView.UiEvent.AddFieldClicked(holder.item.field.fieldId)
            )
        }

        holder.bind {

            // First item of its group: list start, or the previous data field belongs to another group
            val first = if (holder.adapterPosition == 0) {
                true
            } else adapter.items.getOrNull(holder.adapterPosition - 1)?.let {
                it as? AddEditContactDataPageView.ContactDataFieldItem
            }?.let {
                it.field.groupId != holder.item.field.groupId
            } ?: false


            // A next item that is not a ContactDataFieldItem yields a null group id, so the row
            // counts as last unless its own groupId is null; first instead treats such a previous
            // item as not first.
            val last = if (holder.adapterPosition == adapter.items.size - 1)
                true
            else {
                val contactDataField = adapter.items.getOrNull(holder.adapterPosition + 1) as? AddEditContactDataPageView.ContactDataFieldItem
                contactDataField?.field?.groupId != holder.item.field.groupId
            }

            // Uses the same tests as first and last, so it is true exactly when both are, as for a
            // group with a single field.
            val full = if (holder.adapterPosition == 0) {
                true
            } else {
                val type = adapter.items.getOrNull(holder.adapterPosition - 1) as? AddEditContactDataPageView.ContactDataFieldItem
                type != null && type.field.groupId != holder.item.field.groupId
            } && if (holder.adapterPosition == adapter.items.size - 1) {
                true
            } else {
                val type = adapter.items.getOrNull(holder.adapterPosition + 1) as? AddEditContactDataPageView.ContactDataFieldItem
                type?.field?.groupId != holder.item.field.groupId
            }

            // For a multiples field the add link shows only when the next item is not a
            // CheckedFieldItem with the same name. Example: two adjacent "x" rows hide it on the
            // first and show it on the second.
            val showAddButton = if (holder.item.field.multiples.not()) {
                false
            } else (adapter.items.getOrNull(holder.bindingAdapterPosition + 1) as? AddEditContactDataPageView.CheckedFieldItem)?.field?.name != holder.item.field.name ||
                    adapter.items.getOrNull(holder.bindingAdapterPosition + 1) !is AddEditContactDataPageView.CheckedFieldItem


            holder.itemView.isEnabled = holder.item.field.isEditable

            // full must be tested before first and last, since a full row is also both; otherwise
            // a one-field group would get only the top-rounded background.
            holder.itemView.background = ContextCompat.getDrawable(holder.context, when {
                full -> R.drawable.background_rounded_full_bordered
                first -> R.drawable.background_rounded_top_bordered
                last -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            })


            // INVISIBLE keeps the icon's space so values stay aligned within a group, while the
            // title below uses GONE and collapses.
            iconFieldType.visibility = if (full || first) View.VISIBLE else View.INVISIBLE
            // When groupLogoId or groupName is null, or the lookup finds nothing, null is passed
            // and the icon is cleared.
            iconFieldType.setImageDrawable((if (holder.item.field.showGroupLogo) {
                recyclerView.getCustomFieldLogoResourceId(holder.item.field.groupLogoId ?: "")?.let {
                    ContextCompat.getDrawable(holder.context, it)
                }
            } else holder.item.field.groupName?.let { holder.context.getDataFieldIcon(it) }))


            textFieldTitle.text = holder.item.field.groupName?.capitalizeFirst()
            textFieldTitle.visibility = if (full || first) View.VISIBLE else View.GONE


            textFieldValue.text = holder.item.field.name.capitalizeFirst()

            val value = holder.item.field.value

            // Uses the same first-character test as the click listener, so the drawn box and the
            // toggled value stay consistent.
            checkedFieldType.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.context,
                    if (value?.firstOrNull().toBoolean()) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )
            )

            textFieldAdd.visibility(showAddButton)
        }
    }
}
