/*
 * Fills a chosen-contact row from holder.item on every bind. Payloads are ignored, so each bind
 * redraws the whole row.
 */
package com.prilelin.client.features.choosecontacts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

class ContactRowBinder(
    private val holder: AdapterDelegateViewHolder<ChooseContactsView.ChooseContactItem>,
    private val avatar: AvatarView,
    private val nameView: TextView,
    private val descriptionView: TextView,
    private val removeIcon: ImageView
) : (List<Any>) -> Unit {

    override fun invoke(payloads: List<Any>) {

        // The row's enabled state follows the item's own flag, so a recycled row never keeps the
        // previous item's state.
        holder.itemView.isEnabled = holder.item.isEnabled

        avatar.setAvatar(holder.item.contact.avatarUrl, holder.item.contact.name, textSize = 8)

        nameView.text = holder.item.contact.name

        // Only the first email is shown. With no emails the text is blanked and the view hidden
        // below, so a recycled row shows no old address.
        descriptionView.text =
            holder.item.contact.email.firstOrNull() ?: ""

        descriptionView.visibility =
            if (holder.item.contact.email.isNotEmpty()) View.VISIBLE else View.GONE

        // The same drawable is set on every bind, whatever the item.
        removeIcon.setImageDrawable(ContextCompat.getDrawable(holder.context, R.drawable.ic_close_grey))

    }

}
