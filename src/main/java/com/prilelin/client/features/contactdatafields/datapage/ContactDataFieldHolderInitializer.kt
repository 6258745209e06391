/*
 * Binds a choice-field row of the contact data list. Views are looked up, and the value click
 * listener is attached, once per holder; the bind block runs again for each item later bound to
 * that holder. Each bind works out the row's place in its group from the neighbouring adapter
 * items. That place picks the border background and limits the icon and title to a group's top
 * row, then label, primary marker and value are filled in.
 */
package com.prilelin.client.features.contactdatafields.datapage

import com.prilelin.client.domain.entities.showGroupLogo
import com.prilelin.client.domain.entities.formattedValue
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

import kotlinx.capitalizeFirst

/**
 * Контактные поля
 */
class ContactDataFieldHolderInitializer(
    private val contactDataPageView: ContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) :
    (AdapterDelegateViewHolder<ContactDataPageView.ContactChoiceFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ContactDataPageView.ContactChoiceFieldItem>) {

        val titleTextView =
            holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_title)
        val imageView =
            holder.findViewById<ImageView>(R.id.imageview_itemchoicecontactdatafield_icon)
        val labelTextView =
            holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_label)
        val primaryLabelTextView =
            holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_primary_label)
        val valueTextView =
            holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_value)


        // Attached once per holder, outside bind; the listener is given the holder itself rather
        // than a single item.
        valueTextView.setOnClickListener(ShowFieldValuesClickListener(contactDataPageView, holder))

        holder.bind {

            // The field is both the first and the last of its group
            val isSingleInSection =
                (holder.adapterPosition == 0 || (adapter.items.getOrNull(holder.adapterPosition - 1) is ContactDataPageView.ContactDataFieldItem
                        && (adapter.items.getOrNull(holder.adapterPosition - 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != holder.item.field.groupId))
                        && (holder.adapterPosition == adapter.items.size - 1 || (adapter.items.getOrNull(holder.adapterPosition + 1) is ContactDataPageView.ContactDataFieldItem
                        && (adapter.items.getOrNull(holder.adapterPosition + 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != holder.item.field.groupId))

            // A row is first at position 0, or when the previous item is a ContactDataFieldItem
            // with a different groupId; any other previous item type counts as the same group.
            // Example: items with groups 1, 1, 2 at positions 0, 1, 2 make positions 0 and 2
            // first.
            val isFirstInSectionGroup =
                holder.adapterPosition == 0 || (adapter.items.getOrNull(holder.adapterPosition - 1) is ContactDataPageView.ContactDataFieldItem
                        && (adapter.items.getOrNull(holder.adapterPosition - 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != holder.item.field.groupId)
            // Same check as the first-row test, made against the next item; in the example
            // positions 1 and 2 are last, so position 2 is also single.
            val isLastInSectionGroup =
                holder.adapterPosition == adapter.items.size - 1 || (adapter.items.getOrNull(holder.adapterPosition + 1) is ContactDataPageView.ContactDataFieldItem
                        && (adapter.items.getOrNull(holder.adapterPosition + 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != holder.item.field.groupId)

            // Single wins over first, and first wins over last; a middle row gets side borders
            // only. In the example, positions 0, 1 and 2 get the top, bottom and full rounded
            // backgrounds.
            holder.itemView.background = ContextCompat.getDrawable(
                holder.context,
                if (isSingleInSection) R.drawable.background_rounded_full_bordered else if (isFirstInSectionGroup) R.drawable.background_rounded_top_bordered else if (isLastInSectionGroup) R.drawable.background_rounded_botom_bordered else R.drawable.background_sides_bordered
            )

            // INVISIBLE rather than GONE keeps the icon's space in the layout on the rows below a
            // group's first.
            imageView.visibility =
                if (isSingleInSection || isFirstInSectionGroup) View.VISIBLE else View.INVISIBLE

            // With showGroupLogo, groupLogoId is resolved to a resource, using an empty id when it
            // is null, and no drawable is set when none is found. Otherwise the icon comes from
            // the group name, or there is none when the group name is absent.
            imageView.setImageDrawable(
                if (holder.item.field.showGroupLogo)
                    recyclerView.getCustomFieldLogoResourceId(holder.item.field.groupLogoId ?: "")
                        ?.let { ContextCompat.getDrawable(holder.context, it) }
                else
                    holder.item.field.groupName?.let { holder.context.getDataFieldIcon(it) }
            )
            titleTextView.text = holder.item.field.groupName?.capitalizeFirst()
            titleTextView.visibility(isSingleInSection || isFirstInSectionGroup)
            // A non-empty modifier plus a trailing space goes before the name, each passed through
            // capitalizeFirst; an empty modifier adds nothing.
            labelTextView.text =
                (holder.item.field.modifier.takeIf { it.isNotEmpty() }
                    ?.let { "$it ".capitalizeFirst() } ?: "") + holder.item.field.name.capitalizeFirst()
            // Shown only when primaryValue is non-empty and equals the first entry of value.
            primaryLabelTextView.visibility(
                !holder.item.field.primaryValue.isNullOrEmpty()
                        && holder.item.field.primaryValue == holder.item.field.value?.firstOrNull()
            )
            valueTextView.isEnabled = holder.item.field.isEditable()
            // An empty formatted value shows the please-select placeholder instead.
            valueTextView.text = holder.item.field.formattedValue.takeIf { it.isNotEmpty() }
                ?: holder.getString(
                    R.string.please_select
                )
        }
    }
}
