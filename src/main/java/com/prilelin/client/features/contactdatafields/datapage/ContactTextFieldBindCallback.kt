/*
 * Binds one text-type contact field row each time the adapter binds it. It reads the holder's
 * current adapter position and the neighbouring entries of adapter.items to work out where the row
 * sits within its group. It then picks the row's border, title, icon and divider from that, and
 * fills the value, type and primary labels from the item's field. Every view it writes to is
 * passed in once and reused on each rebind, so each branch sets or clears its view to undo what an
 * earlier item left there.
 */
package com.prilelin.client.features.contactdatafields.datapage

import com.prilelin.client.domain.entities.showGroupLogo
import com.prilelin.client.domain.entities.parsedValue
import android.content.getDataFieldIcon
import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import android.widget.linkifyText

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactDataFieldItem
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactTextFieldItem

import kotlinx.capitalizeFirst

/**
 * Used as a payload callback, but the payload list is never read, so every call rebinds the whole
 * row.
 */
class ContactTextFieldBindCallback(
    private val adapter: HeterogeneousAdapter,
    private val holder: AdapterDelegateViewHolder<ContactTextFieldItem>,
    private val textFieldTitle: TextView,
    private val textFieldValue: TextView,
    private val textFieldType: TextView,
    private val viewFieldType: View,
    private val textFieldPrimaryLabel: TextView,
    private val iconFieldType: ImageView,
    private val recyclerView: RecyclerView,
    private val viewValueDivider: View,
    private val contactDataPageView: ContactDataPageView
) : (List<Any?>) -> Unit {
    override fun invoke(it: List<Any?>) {
        // The position is read at bind time, so neighbour lookups below match the list as it is
        // now.
        val fieldPosition = holder.adapterPosition
        val lastFieldPosition = adapter.items.size - 1
        // At position 0 the index is -1 and getOrNull gives null. A neighbour that is not a
        // ContactDataFieldItem also counts as false, so the row starts a group.
        val hasPrevFieldInSameGroup = adapter.items.getOrNull(fieldPosition - 1)
            ?.let { it as? ContactDataFieldItem }
            ?.let { it.field.groupId == holder.item.field.groupId }
            ?: false
        // A following item that is not a ContactDataFieldItem yields false here, so such a row
        // ends its group only if it is also the last item.
        val hasNextFieldInOtherGroup = adapter.items.getOrNull(fieldPosition + 1)
            ?.let { it as? ContactDataFieldItem }
            ?.let { it.field.groupId != holder.item.field.groupId }
            ?: false
        // For groups A, A, B at positions 0, 1, 2: the first A is top, the second A is bottom, and
        // B is single, being both.
        val isTopItemInGroup = fieldPosition == 0 || !hasPrevFieldInSameGroup
        val isBottomItemInGroup = fieldPosition == lastFieldPosition || hasNextFieldInOtherGroup
        val isSingleItemInGroup = isTopItemInGroup && isBottomItemInGroup
        // Rounded corners mark where a group of fields starts and ends
        holder.itemView.background = when {
            // Single is tested first because a single row also satisfies the top and bottom checks
            // below.
            isSingleItemInGroup -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.background_rounded_full_bordered
            )
            isTopItemInGroup -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.background_rounded_top_bordered
            )
            isBottomItemInGroup -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.background_rounded_botom_bordered
            )
            else -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.background_sides_bordered
            )
        }
        // Only the first row of a group shows the group name, since isSingleItemInGroup implies
        // isTopItemInGroup.
        textFieldTitle.visibility(isSingleItemInGroup || isTopItemInGroup)
        textFieldTitle.text = holder.item.field.groupName?.capitalizeFirst()
        // A null or empty parsed value shows the no_value text. The colour below uses the dimmer
        // label colour in the same case.
        textFieldValue.text = holder.item.field.parsedValue?.takeIf { it.isNotEmpty() }
            ?: holder.getString(R.string.no_value)
        textFieldValue.setTextColor(
            ContextCompat.getColor(
                holder.context,
                if (holder.item.field.parsedValue.isNullOrEmpty()) R.color.cpv_text_label_50
                else R.color.cpv_text
            )
        )
        textFieldValue.linkifyText(ContactEmailHandler(contactDataPageView))
        // An empty or null modifier is skipped. Otherwise the modifier and a space come before the
        // field name.
        textFieldType.text = buildString {
            holder.item.field.modifier?.takeIf { it.isNotEmpty() }?.let {
                append("$it ".capitalizeFirst())
            }
            append(holder.item.field.name.capitalizeFirst())
        }
        viewFieldType.visibility(!holder.item.field.isSocialGroup())
        // The primary label shows only when primaryValue is non-empty and equals one of the
        // elements of field.value.
        textFieldPrimaryLabel.visibility(
            holder.item.field.primaryValue?.isNotEmpty() == true &&
                    holder.item.field.value?.any { it == holder.item.field.primaryValue } == true
        )
        // INVISIBLE keeps the icon's layout space on rows that hide it.
        iconFieldType.visibility =
            if (isSingleItemInGroup || isTopItemInGroup || holder.item.field.isSocialGroup()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        // Social fields take an icon from the field name, and groups with a logo use groupLogoId,
        // null becoming an empty string. Other fields use the group name. A null lookup clears the
        // image.
        iconFieldType.setImageDrawable(
            when {
                holder.item.field.isSocialGroup() -> holder.context.getDataFieldIcon(
                    holder.item.field.name
                )
                holder.item.field.showGroupLogo ->
                    recyclerView.getCustomFieldLogoResourceId(holder.item.field.groupLogoId ?: "")
                        ?.let { ContextCompat.getDrawable(holder.context, it) }
                else -> holder.item.field.groupName?.let { holder.context.getDataFieldIcon(it) }

            }
        )
        // A divider appears only on rows inside a group that is not contact info, when the next
        // item's fieldKind differs. Otherwise it is reset to null, so a recycled view loses an old
        // divider.
        viewValueDivider.background = if (!isSingleItemInGroup && !isBottomItemInGroup &&
            !holder.item.field.isContactInfoGroup()
        ) {
            if (fieldPosition < adapter.items.lastIndex
                && (adapter.items.getOrNull(fieldPosition + 1) as? ContactDataFieldItem)?.let { it.field.fieldType.fieldKind != holder.item.field.fieldType.fieldKind } == true
            ) {
                ContextCompat.getDrawable(
                    holder.context,
                    R.drawable.background_vertical_separator_bottom
                )
            } else {
                null
            }
        } else {
            null
        }
    }

}
