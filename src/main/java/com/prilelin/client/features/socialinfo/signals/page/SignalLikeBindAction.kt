/*
 * Fills a like row from the holder's current item: the avatar, the network icon, the date and a
 * message. The message has three parts: the name in bold in the action colour, the liked-your-post
 * string, and the quoted signal text in bold. SignalLikeBinder creates one instance per holder and
 * registers it with bind. Payloads are ignored, so each bind redraws every view from the item
 * bound at that time.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.content.getSocialNetworkIcon
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.text.color

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.datetime.formatShortDate

internal class SignalLikeBindAction(
    private val imageAvatar: AvatarView,
    private val viewHolder: AdapterDelegateViewHolder<SignalsPageView.SignalLikeItem>,
    private val iconNetworkType: ImageView,
    private val textMessage: TextView,
    private val textDate: TextView
) : (List<Any>) -> Unit {
    override fun invoke(payloads: List<Any>) {
        imageAvatar.setAvatar(
            viewHolder.item.signal.avatarUrl,
            viewHolder.item.signal.fullName,
            textSize = 8
        )
        iconNetworkType.setImageDrawable(
            viewHolder.context.getSocialNetworkIcon(viewHolder.item.signal.source)
        )

        textMessage.text = viewHolder.run {
            buildSpannedString {
                bold {
                    color(ContextCompat.getColor(itemView.context, R.color.cpv_text_action)) { append(item.signal.fullName) }
                }

                // The resource string gets a leading space and a trailing colon and space, so the
                // message reads: name, phrase, colon, then the quoted text.
                append(" ${context.getString(R.string.liked_your_post)}: ")

                bold {
                    // The quote marks sit inside the bold span, so they are bold along with the
                    // text.
                    append("\"${item.signal.what}\"")
                }
            }
        }

        // A null formatted date clears the field rather than leaving the date of a previously
        // bound item.
        textDate.text = formatShortDate(viewHolder.item.signal.date) ?: ""
    }
}
