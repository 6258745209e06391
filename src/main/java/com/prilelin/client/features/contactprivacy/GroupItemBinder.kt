/*
 * Binds a group row. A click listener is attached once per holder. On each bind, the binder reads
 * the adapter's neighbouring items to pick a background, so that adjacent user and group rows form
 * one bordered block. It then fills in the group name, the access text and a fixed avatar. The
 * background choice relies on adapter.items matching holder.adapterPosition when the bind block
 * runs.
 */
package com.prilelin.client.features.contactprivacy

import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class GroupItemBinder(
    private val contactPrivacyView: ContactPrivacyView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<ContactPrivacyView.GroupItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<ContactPrivacyView.GroupItem>) {
        holder.itemView.setOnClickListener(GroupRowClickListener(contactPrivacyView, holder))
        val avatarImageView = holder.itemView.findViewById<ImageView>(R.id.imageview_itemprivacygroup_avatar)
        val nameTextView = holder.itemView.findViewById<TextView>(R.id.textview_itemprivacygroup_name)
        val privacyTextView = holder.itemView.findViewById<TextView>(R.id.textview_itemprivacygroup_privacy)
        holder.bind {
            // The row is single when neither neighbour is a UserItem or a GroupItem. getOrNull
            // returns null past either end of the list, so the only row of a one-item list counts
            // as single.
            val isSingle =
                (adapter.items.getOrNull(holder.adapterPosition - 1) is ContactPrivacyView.UserItem).not() and
                (adapter.items.getOrNull(holder.adapterPosition - 1) is ContactPrivacyView.GroupItem).not() and
                (adapter.items.getOrNull(holder.adapterPosition + 1) is ContactPrivacyView.UserItem).not() and
                (adapter.items.getOrNull(holder.adapterPosition + 1) is ContactPrivacyView.GroupItem).not()
            // A missing or non-user, non-group previous item makes this row the top of its block.
            // A missing or non-user, non-group next item makes it the bottom.
            val isFirst =
                ((adapter.items.getOrNull(holder.adapterPosition - 1) is ContactPrivacyView.UserItem) or
                (adapter.items.getOrNull(holder.adapterPosition - 1) is ContactPrivacyView.GroupItem)).not()
            val isLast =
                ((adapter.items.getOrNull(holder.adapterPosition + 1) is ContactPrivacyView.UserItem) or
                (adapter.items.getOrNull(holder.adapterPosition + 1) is ContactPrivacyView.GroupItem)).not()
            // The checks run in the order single, first, last, then middle. For example, with
            // items [OwnerItem, GroupItem, UserItem], the group at 1 has a UserItem after it, so
            // it is first and gets the top-rounded background. Middle rows get sides-only borders
            // with a top divider.
            holder.itemView.background =
                ContextCompat.getDrawable(
                    holder.context,
                    when {
                        isSingle -> R.drawable.background_rounded_full_bordered
                        isFirst -> R.drawable.background_rounded_top_bordered
                        isLast -> R.drawable.background_rounded_botom_bordered_with_top_divider
                        else -> R.drawable.background_sides_bordered_with_top_divider
                    }
                )
            nameTextView.text = holder.item.group.name
            // readWrite takes precedence when both flags are true, and with neither flag set the
            // access text is empty.
            privacyTextView.text =
                when {
                    holder.item.group.readWrite -> holder.context.getString(R.string.view_and_edit)
                    holder.item.group.readOnly -> holder.context.getString(R.string.view_only)
                    else -> ""
                }
            avatarImageView.setImageDrawable(
                ContextCompat.getDrawable(holder.context, R.drawable.background_group_avatar)
            )
        }
    }
}
