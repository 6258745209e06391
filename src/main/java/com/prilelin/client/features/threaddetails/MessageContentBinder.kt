/*
 * Fills a message row from its bound item on every bind: avatar, sender name, date, attachment and
 * star icons, and the summary text. Read state drives the styling, so unread messages get a bold
 * medium font, a blue date and darker body text, while read ones use the regular font and label
 * color. The initializer looks up all seven views once and passes them in, and payloads are
 * ignored, so each bind redraws the whole row.
 */
package com.prilelin.client.features.threaddetails

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.datetime.formatShortDate

internal class MessageContentBinder(
  private val imageAvatar: AvatarView,
  private val adapterDelegate: AdapterDelegateViewHolder<ThreadDetailsView.MessageItem>,
  private val textSenderName: TextView,
  private val textDate: TextView,
  private val imageAttachments: ImageView,
  private val imageImportant: ImageView,
  private val textMessage: TextView
) : (List<@JvmSuppressWildcards Any>) -> Unit {
  override fun invoke(ignored: List<Any>) {
    // Falls back to the sender's external id when the name is empty
    imageAvatar.setAvatar(
      adapterDelegate.item.message.sender.avatarUrl,
      adapterDelegate.item.message.sender.name.takeIf { it.isNotEmpty() }
        ?: adapterDelegate.item.message.sender.externalId,
      visibilityIfEmpty = View.GONE
    )
    // Typeface style 0 is normal and 1 is bold, so an unread sender name renders medium and bold.
    textSenderName.typeface =
      if (adapterDelegate.item.message.isRead) Typeface.create(
        "sans-serif",
        0
      ) else Typeface.create("sans-serif-medium", 1)
    textSenderName.text =
      adapterDelegate.item.message.sender.name.takeIf { it.isNotEmpty() } ?: adapterDelegate
        .item
        .message.sender.externalId
    textDate.setTextColor(
      ContextCompat.getColor(
        textDate.context,
        if (adapterDelegate.item.message.isRead) R.color.cpv_text_label else R.color.blue
      )
    )
    textDate.typeface = if (adapterDelegate.item.message.isRead)
      Typeface.create(
        "sans-serif",
        0
      )
    else
      Typeface.create("sans-serif-medium", 1)
    // When formatShortDate returns null the text is cleared to an empty string, so a recycled row
    // never keeps a previous message's date.
    textDate.text =
      formatShortDate(
        adapterDelegate
          .item.message.timestamp
      ) ?: ""
    // One attachment or many shows the icon; none hides it without keeping its space.
    imageAttachments.visibility =
      if (adapterDelegate.item.message.attachments.isEmpty()) View.GONE else View.VISIBLE
    imageImportant.setImageDrawable(
      ContextCompat.getDrawable(
        adapterDelegate.context,
        if (adapterDelegate.item.message.isStarred) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
      )
    )
    textMessage.setTextColor(
      ContextCompat.getColor(
        textMessage.context,
        if (adapterDelegate.item.message.isRead) R.color.cpv_text_label else R.color.cpv_text
      )
    )
    textMessage.typeface =
      if (adapterDelegate.item.message.isRead) Typeface.create(
        "sans-serif",
        0
      ) else Typeface.create("sans-serif-medium", 1)
    textMessage.text = adapterDelegate.item.message.summary
  }
}
