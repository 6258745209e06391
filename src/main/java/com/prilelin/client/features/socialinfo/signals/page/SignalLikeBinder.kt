/*
 * Prepares a like row holder. It looks up the avatar, network icon, message and date views by
 * their like-row ids once per holder. It then registers a SignalLikeBindAction that refills those
 * views from the bound item each time the holder is bound.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

internal object SignalLikeBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalLikeItem>) -> Unit {

    override fun invoke(viewHolder: AdapterDelegateViewHolder<SignalsPageView.SignalLikeItem>) {
        val imageAvatar = viewHolder.findViewById<AvatarView>(R.id.imageview_itemsignallike_avatar)
        val iconNetworkType = viewHolder.findViewById<ImageView>(R.id.imageview_itemsignallike_network_type)
        val textMessage = viewHolder.findViewById<TextView>(R.id.textview_itemsignallike_message)
        val textDate = viewHolder.findViewById<TextView>(R.id.textview_itemsignallike_data)

        // The holder is passed along with the views so the action reads the current item at bind
        // time rather than capturing one item.
        viewHolder.bind(SignalLikeBindAction(
            imageAvatar,
            viewHolder,
            iconNetworkType,
            textMessage,
            textDate
        ))
    }
}
