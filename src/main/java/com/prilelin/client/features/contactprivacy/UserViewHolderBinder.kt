/*
 * Sets up a user row holder once: it makes the whole row clickable, emitting UserClicked, finds
 * the avatar, name, description and privacy views, and registers a UserBindAction that fills them
 * on every bind. The adapter is passed through so the bind action can inspect neighbouring items
 * when choosing the background.
 */
package com.prilelin.client.features.contactprivacy

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

internal class UserViewHolderBinder(
        private val privacyView: ContactPrivacyView,
        private val adapter: HeterogeneousAdapter
) : Function1<AdapterDelegateViewHolder<ContactPrivacyView.UserItem>, Unit> {
    override fun invoke(holder: AdapterDelegateViewHolder<ContactPrivacyView.UserItem>) {
        // The listener reads holder.item only when clicked, so one listener serves every item this
        // holder is rebound to.
        holder.itemView.setOnClickListener(UserRowClickListener(privacyView, holder))

        val imageAvatar: AvatarView = holder.findViewById(R.id.imageview_itemprivacyuser_avatar)
        val textName: TextView = holder.findViewById(R.id.textview_itemprivacyuser_name)
        val textDescription: TextView = holder.findViewById(R.id.textview_itemprivacyuser_description)
        val textPrivacy: TextView = holder.findViewById(R.id.textview_itemprivacyuser_privacy)

        holder.bind(UserBindAction(adapter, holder, textName, textDescription, textPrivacy, imageAvatar))
    }
}
