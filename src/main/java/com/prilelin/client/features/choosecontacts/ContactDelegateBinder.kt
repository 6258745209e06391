/*
 * Sets up a chosen-contact row when its view holder is created. A whole-row click listener sends
 * ContactClicked, and the avatar, name, description and checkbox views are looked up once. A
 * ContactRowBinder is then registered to fill those views each time the holder is bound to an
 * item, so no lookups repeat per bind.
 */
package com.prilelin.client.features.choosecontacts

import android.widget.ImageView
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

class ContactDelegateBinder(
    private val contactsView: ChooseContactsView
) : (AdapterDelegateViewHolder<ChooseContactsView.ChooseContactItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ChooseContactsView.ChooseContactItem>) {

        // The click is set on the whole itemView, and ContactRowBinder toggles that same view's
        // enabled state for each item.
        holder.itemView.setOnClickListener(
            ContactClickListener(
                contactsView,
                holder
            )
        )


        val avatar = holder.findViewById<AvatarView>(
            R.id.imageview_itemchoosecontact_avatar
        )
        val name = holder.findViewById<TextView>(
            R.id.textview_itemchoosecontact_name
        )
        val description = holder.findViewById<TextView>(
            R.id.textview_itemchoosecontact_description
        )
        val checkbox = holder.findViewById<ImageView>(
            R.id.imageview_itemchoosecontact_checkbox
        )

        // This only registers the callback; it runs later on every bind, with that bind's
        // payloads.
        holder.bind(
            ContactRowBinder(holder, avatar, name, description, checkbox)
        )

    }
}
