/*
 * Binds the owner row: on each bind it gives the row a fully rounded bordered background and shows
 * the owner's name and avatar from the holder's current item.
 */
package com.prilelin.client.features.contactprivacy

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

internal class OwnerBindAction(
        private val holder: AdapterDelegateViewHolder<ContactPrivacyView.OwnerItem>,
        private val textName: TextView,
        private val imageAvatar: AvatarView
) : Function1<List<Any>, Unit> {
    /**
     * The payload list is ignored, so every bind, full or partial, redraws the whole row.
     */
    override fun invoke(ignored: List<Any>) = with(holder) {
        itemView.background = ContextCompat.getDrawable(context, R.drawable.background_rounded_full_bordered)

        textName.text = item.user.fullName
        imageAvatar.setAvatar(item.user.avatarUrl, item.user.fullName, textSize = 8)
    }
}
