/*
 * Sets up an owner row holder once: it finds the avatar and name views and registers an
 * OwnerBindAction that fills them on each bind.
 */
package com.prilelin.client.features.contactprivacy

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

internal object OwnerViewHolderBinder : Function1<AdapterDelegateViewHolder<ContactPrivacyView.OwnerItem>, Unit> {
    override fun invoke(holder: AdapterDelegateViewHolder<ContactPrivacyView.OwnerItem>) {
        val imageAvatar: AvatarView = holder.findViewById(R.id.imageview_itemprivacyowner_avatar)
        val textName: TextView = holder.findViewById(R.id.textview_itemprivacyowner_name)

        // Views are looked up once here and handed to the action, so binds skip the lookup.
        holder.bind(OwnerBindAction(holder, textName, imageAvatar))
    }
}
