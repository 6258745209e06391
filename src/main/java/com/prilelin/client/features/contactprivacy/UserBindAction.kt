/*
 * Binds a user row and picks its background from its neighbours in adapter.items, so adjacent user
 * and group rows form one bordered block. Only a UserItem or GroupItem counts as a neighbour. It
 * then shows the user's name, email, access label and avatar.
 */
package com.prilelin.client.features.contactprivacy

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

internal class UserBindAction(
        private val adapter: HeterogeneousAdapter,
        private val holder: AdapterDelegateViewHolder<ContactPrivacyView.UserItem>,
        private val textName: TextView,
        private val textDescription: TextView,
        private val textPrivacy: TextView,
        private val imageAvatar: AvatarView
) : Function1<List<Any>, Unit> {
    override fun invoke(ignored: List<Any>) = with(holder) {
        val items = adapter.items

        // getOrNull yields null past either end of the list, and null is neither type, so the
        // first and last rows count as having no neighbour there.
        val hasNotAdjacentUser = items.getOrNull(adapterPosition - 1) !is ContactPrivacyView.UserItem &&
                items.getOrNull(adapterPosition - 1) !is ContactPrivacyView.GroupItem &&
                items.getOrNull(adapterPosition + 1) !is ContactPrivacyView.UserItem &&
                items.getOrNull(adapterPosition + 1) !is ContactPrivacyView.GroupItem
        val hasNotAdjacentPreUser = items.getOrNull(adapterPosition - 1) !is ContactPrivacyView.UserItem &&
                items.getOrNull(adapterPosition - 1) !is ContactPrivacyView.GroupItem
        val hasNotAdjacentPostUser = items.getOrNull(adapterPosition + 1) !is ContactPrivacyView.UserItem &&
                items.getOrNull(adapterPosition + 1) !is ContactPrivacyView.GroupItem

        // The checks run in order: a lone row gets full rounding, a block's first row top
        // rounding, its last row bottom rounding, others sides only; three user rows in a row get
        // top, sides, bottom.
        itemView.background = ContextCompat.getDrawable(
                context, when {
            hasNotAdjacentUser -> R.drawable.background_rounded_full_bordered
            hasNotAdjacentPreUser -> R.drawable.background_rounded_top_bordered
            hasNotAdjacentPostUser -> R.drawable.background_rounded_botom_bordered_with_top_divider
            else -> R.drawable.background_sides_bordered_with_top_divider
        }
        )

        textName.text = item.user.fullName
        textDescription.text = item.user.email
        // readWrite wins over readOnly; with neither set the label is empty.
        textPrivacy.text = when {
            item.user.readWrite -> context.getString(R.string.view_and_edit)
            item.user.readOnly -> context.getString(R.string.view_only)
            else -> ""
        }
        imageAvatar.setAvatar(item.user.avatarUrl, item.user.fullName, textSize = 8)
    }
}
