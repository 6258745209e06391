/*
 * Repaints a choice-field row on every bind. It first works out from the neighbouring adapter
 * items whether the row starts, ends or alone makes up a run of fields sharing a groupId. That
 * decides the rounded or side-bordered background, and the group icon and title appear only on a
 * run's first row. It then fills the label, the primary marker, and the value text, which falls
 * back to a prompt. Last come the add and change-primary controls, shown only on the last
 * multiples row with a given name. The payload list is ignored.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.content.getDataFieldIcon
import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ChoiceFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ContactDataFieldItem

import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.formattedValue
import com.prilelin.client.domain.entities.showGroupLogo

class ChoiceFieldBindListener(
    private val adapterDelegate: AdapterDelegateViewHolder<ChoiceFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val iconFieldType: ImageView,
    private val rvContactData: RecyclerView,
    private val textFieldTitle: TextView,
    private val textFieldLabel: TextView,
    private val textFieldPrimaryLabel: TextView,
    private val textFieldValue: TextView,
    private val textFieldAdd: TextView,
    private val textFieldChangePrimary: TextView
) : (List<Any?>) -> Unit {

    override fun invoke(it: List<Any?>) {
        // Alone means both sides break the run. On the left, only position 0 or a previous
        // ContactDataFieldItem with another groupId counts as a break; a previous item of some
        // other type does not. On the right, the end of the list or any next item that is not a
        // same-group ContactDataFieldItem counts. Example: for items [A(g1), B(g2), C(g2)], B at
        // position 1 has a left break but C shares g2, so B is not alone.
        val isItemAloneInGroup = (adapterDelegate.adapterPosition == 0 ||
                adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is ContactDataFieldItem &&
                (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId) &&
                (adapterDelegate.adapterPosition == adapter.items.size - 1 ||
                        (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as? ContactDataFieldItem)?.field?.groupId != adapterDelegate.item.field.groupId)
        // Uses the same left-side rule as above; in the example, B is a group start.
        val isGroupStart = adapterDelegate.adapterPosition == 0 || ((adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as? ContactDataFieldItem) != null && (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as? ContactDataFieldItem)?.field?.groupId != adapterDelegate.item.field.groupId)
        // A next item of another type, or none, makes the safe cast yield null, which differs from
        // the groupId, so the row counts as an end.
        val isGroupEnd = adapterDelegate.adapterPosition == adapter.items.size - 1 || (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as? ContactDataFieldItem)?.field?.groupId != adapterDelegate.item.field.groupId

        // Set item background
        adapterDelegate.itemView.background = ContextCompat.getDrawable(
            adapterDelegate.context,
            when {
                // Checked first because an alone row is also a start and an end; reordering would
                // give it a partial border.
                isItemAloneInGroup -> R.drawable.background_rounded_full_bordered
                isGroupStart -> R.drawable.background_rounded_top_bordered
                isGroupEnd -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // Set item icon
        iconFieldType.visibility = if (isItemAloneInGroup || isGroupStart) View.VISIBLE else View.INVISIBLE
        // With showGroupLogo, the drawable comes from the logo id looked up on the RecyclerView;
        // otherwise it comes from the group name. A missing resource or a null groupName sets a
        // null drawable. The icon uses INVISIBLE rather than GONE, so later rows keep its space
        // and stay aligned.
        iconFieldType.setImageDrawable(
            if (adapterDelegate.item.field.showGroupLogo) {
                rvContactData.getCustomFieldLogoResourceId(adapterDelegate.item.field.groupLogoId.orEmpty())?.let {
                    ContextCompat.getDrawable(adapterDelegate.context, it)
                }
            } else {
                adapterDelegate.item.field.groupName?.let { groupName ->
                    adapterDelegate.context.getDataFieldIcon(groupName)
                }
            }
        )

        // Set item title
        textFieldTitle.text = adapterDelegate.item.field.groupName?.capitalizeFirst()
        // The title uses GONE instead, so non-first rows collapse its height.
        textFieldTitle.visibility = if (isItemAloneInGroup || isGroupStart) View.VISIBLE else View.GONE

        // Set item name
        textFieldLabel.text = buildString {
            // An empty modifier is treated like a null one, so no leading space appears; otherwise
            // the modifier and name are joined by one space.
            adapterDelegate.item.field.modifier?.ifEmpty { null }?.let { append("$it ".capitalizeFirst()) }
            append(adapterDelegate.item.field.name.capitalizeFirst())
        }

        // Show primary label
        textFieldPrimaryLabel.visibility(
            !adapterDelegate.item.field.primaryValue.isNullOrEmpty() &&
                    adapterDelegate.item.field.primaryValue == adapterDelegate.item.field.value?.firstOrNull()
        )

        // Set item value
        textFieldValue.isEnabled = adapterDelegate.item.field.isEditable
        // If formattedValue is empty, the value view shows the please_select prompt.
        textFieldValue.text = adapterDelegate.item.field.formattedValue.ifEmpty {
            adapterDelegate.getString(R.string.please_select)
        }

        // Allow adding a new field only for the last multiples choice field with the same name
        val allowCreation = adapterDelegate.item.field.multiples &&
                ((adapter.items.getOrNull(adapterDelegate.bindingAdapterPosition + 1) as? ChoiceFieldItem)?.field?.name != adapterDelegate.item.field.name ||
                        adapter.items.getOrNull(adapterDelegate.bindingAdapterPosition + 1) !is ChoiceFieldItem)

        // Allow add value
        textFieldAdd.visibility(allowCreation)
        // Enabled state is only updated when the control is visible. It is enabled only once the
        // first value is non-empty, so another value cannot be added before this one is chosen.
        if (allowCreation) {
            textFieldAdd.isEnabled = !adapterDelegate.item.field.value?.firstOrNull().isNullOrEmpty()
        }

        // Allow change primary
        textFieldChangePrimary.visibility(allowCreation)
    }
}
