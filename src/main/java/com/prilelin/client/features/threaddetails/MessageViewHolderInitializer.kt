/*
 * Prepares a message row once per created view holder: it looks up the row's views a single time,
 * attaches tap listeners to the whole row and to the star icon, and registers a binder that
 * refills those views on each bind.
 */
package com.prilelin.client.features.threaddetails

import android.widget.ImageView
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

internal class MessageViewHolderInitializer(
  private val threadDetailsView: ThreadDetailsView
) : (AdapterDelegateViewHolder<ThreadDetailsView.MessageItem>) -> Unit {
  override fun invoke(holder: AdapterDelegateViewHolder<ThreadDetailsView.MessageItem>) {
    val imageAvatar =
      holder.findViewById<AvatarView>(R.id.imageview_itemmessage_sender_avatar)
    val textSenderName =
      holder.findViewById<TextView>(R.id.textview_itemmessage_sender_name)
    val textDate = holder.findViewById<TextView>(R.id.textview_itemmessage_date)
    val imageAttachments =
      holder.findViewById<ImageView>(R.id.imageview_itemmessage_attachments_icon)
    val imageImportant =
      holder.findViewById<ImageView>(R.id.imageview_itemmessage_important_icon)
    val textMessage = holder.findViewById<TextView>(R.id.textview_itemmessage_message_text)
    // Listeners are set here and not in the binder, because they read holder.item when tapped and
    // so never need rebinding.
    holder.itemView.setOnClickListener(MessageShowClickListener(threadDetailsView, holder))
    imageImportant.setOnClickListener(MessageImportantClickListener(threadDetailsView, holder))
    // The binder keeps the views found above, so findViewById is not repeated on each bind.
    holder.bind(
      MessageContentBinder(
        imageAvatar,
        holder,
        textSenderName,
        textDate,
        imageAttachments,
        imageImportant,
        textMessage
      )
    )
  }
}
