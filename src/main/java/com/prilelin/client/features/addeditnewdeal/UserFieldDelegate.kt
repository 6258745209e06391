/*
 * Sets up user field rows in a heterogeneous list. View lookups and the click listener happen once
 * per holder. Each bind then picks a bordered background by comparing the row's groupId with its
 * neighbours in the adapter's item list. It then shows either the assigned user's avatar and full
 * name or an unassigned placeholder, with the capitalized field name as the label in both cases.
 */
package com.prilelin.client.features.addeditnewdeal

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

/**
 * Needs the adapter itself, not only the holder, because the background depends on the items
 * before and after this one.
 */
class UserFieldDelegate(private val addEditNewDealView: AddEditNewDealView, private val adapter: HeterogeneousAdapter) :
    (AdapterDelegateViewHolder<AddEditNewDealView.UserFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<AddEditNewDealView.UserFieldItem>) {
        val avatar = holder.findViewById<AvatarView>(R.id.imageview_itemuserdealdatafield_avatar)
        val value = holder.findViewById<TextView>(R.id.textview_itemuserdealdatafield_value)
        val label = holder.findViewById<TextView>(R.id.textview_itemuserdealdatafield_label)
        val avatarCornerRadius = 6
        // Set once per holder outside bind, so rebinding to another item does not replace the
        // listener.
        holder.itemView.setOnClickListener(ChooseUserClickListener(addEditNewDealView, holder))
        // Runs on every bind, so neighbour checks use the adapter position and item list as they
        // are at bind time.
        holder.bind {
            // Corner rounding depends on where the item sits within its field group
            val oneOfFirstTwoGroups = if (holder.adapterPosition == 0 ||
                adapter.items.getOrNull(holder.adapterPosition - 1) is AddEditNewDealView.DealDataFieldItem &&
                (adapter.items.getOrNull(holder.adapterPosition - 1) as AddEditNewDealView.DealDataFieldItem).field.groupId != holder.item.field.groupId) {
                // Reached only when the row starts its group; it is then also tested for ending
                // the group, so the flag is true only for a one-row group. A neighbour that is not
                // a DealDataFieldItem never counts as a group change. A missing index also never
                // counts, because getOrNull returns null and the is-check fails.
                holder.adapterPosition == adapter.items.size - 1 ||
                    adapter.items.getOrNull(holder.adapterPosition + 1) is AddEditNewDealView.DealDataFieldItem &&
                    (adapter.items.getOrNull(holder.adapterPosition + 1) as AddEditNewDealView.DealDataFieldItem)
                        .field.groupId != holder.item.field.groupId
            } else {
                false
            }
            val isFirst = if (holder.adapterPosition == 0) {
                true
            } else {
                adapter.items.getOrNull(holder.adapterPosition - 1) is AddEditNewDealView.DealDataFieldItem &&
                    (adapter.items.getOrNull(holder.adapterPosition - 1) as AddEditNewDealView.DealDataFieldItem)
                        .field.groupId != holder.item.field.groupId
            }
            // The final adapter position ends a group even though nothing follows it.
            val isLast = if (holder.adapterPosition == adapter.items.size - 1) {
                true
            } else {
                adapter.items.getOrNull(holder.adapterPosition + 1) is AddEditNewDealView.DealDataFieldItem &&
                    (adapter.items.getOrNull(holder.adapterPosition + 1) as AddEditNewDealView.DealDataFieldItem)
                        .field.groupId != holder.item.field.groupId
            }
            // For DealDataFieldItem groups A, B, B at positions 0 to 2: position 0 gets full
            // rounding, 1 gets the top, 2 gets the bottom, and a middle row of a longer group gets
            // sides only. The when order matters: a one-row group must match the full case before
            // isFirst.
            holder.itemView.background = ContextCompat.getDrawable(
                holder.context, when {
                    oneOfFirstTwoGroups -> R.drawable.background_rounded_full_bordered
                    isFirst -> R.drawable.background_rounded_top_bordered
                    isLast -> R.drawable.background_rounded_botom_bordered
                    else -> R.drawable.background_sides_bordered
                }
            )
            // A null user shows the unassigned placeholder drawable and string instead of an
            // avatar.
            if (holder.item.user != null) {
                // A null fullName passes an empty string as the avatar name, while value.text may
                // become null.
                avatar.setAvatar(holder.item.user?.avatarUrl, holder.item.user?.fullName ?: "", 13, avatarCornerRadius)
                value.text = holder.item.user?.fullName
                label.text = holder.item.field.fieldName.capitalize()
            } else {
                avatar.setDrawable(
                    ContextCompat.getDrawable(
                        holder.context,
                        R.drawable.background_profile_avatar_unassigned
                    )
                )
                value.text = holder.context.getString(R.string.unassigned)
                label.text = holder.item.field.fieldName.capitalize()
            }
        } // bind
    } // invoke
} // UserFieldDelegate
