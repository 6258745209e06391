/*
 * Prepares a post row holder. It looks up the avatar, network icon, message and date views by
 * their post-row ids once per holder. It then passes them, together with the holder, to a
 * PostSignalItemBind that is registered through bind and runs on each bind.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

internal object SignalPostBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalPostItem>) -> Unit {

    override fun invoke(viewHolder: AdapterDelegateViewHolder<SignalsPageView.SignalPostItem>) {
        val imageAvatar = viewHolder.findViewById<AvatarView>(R.id.imageview_itemsignalpost_avatar)
        val iconNetworkType = viewHolder.findViewById<ImageView>(R.id.imageview_itemsignalpost_network_type)
        val textMessage = viewHolder.findViewById<TextView>(R.id.textview_itemsignalpost_message)
        val textDate = viewHolder.findViewById<TextView>(R.id.textview_itemsignalpost_data)

        viewHolder.bind(PostSignalItemBind(
            imageAvatar,
            viewHolder,
            iconNetworkType,
            textMessage,
            textDate
        ))
    }
}
