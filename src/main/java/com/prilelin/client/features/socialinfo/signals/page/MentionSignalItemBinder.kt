/*
 * Fills one mention row of the signals list. The invoke body looks up the avatar, network badge,
 * message and date views once per view holder. The bind block it registers refreshes them from the
 * current item on every bind. The message has three parts: a bold, colored name; a plain phrase
 * ending in ": "; and the mentioned text in bold quotes.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.content.getSocialNetworkIcon
import android.graphics.Typeface.BOLD
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.datetime.formatShortDate

object MentionSignalItemBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalMentionItem>) -> Unit {

    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<SignalsPageView.SignalMentionItem>) = with(adapterDelegate) {
        val imageAvatar = adapterDelegate.findViewById<AvatarView>(R.id.imageview_itemsignalmention_avatar)
        val iconNetworkType = adapterDelegate.findViewById<ImageView>(R.id.imageview_itemsignalmention_network_type)
        val textMessage = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalmention_message)
        val textDate = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalmention_data)

        adapterDelegate.bind {
            imageAvatar.setAvatar(item.signal.avatarUrl, item.signal.fullName, textSize = 8)
            iconNetworkType.setImageDrawable(context.getSocialNetworkIcon(item.signal.source))
            textMessage.text = SpannableStringBuilder().apply {
                val style = StyleSpan(BOLD)
                val styleStart = length
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                val colorSpanStart = length
                append(item.signal.fullName)
                // Both spans run from 0 to the name's length, so for "Ann Lee" they cover 0 to 7.
                // The exclusive end leaves the following phrase unstyled.
                setSpan(colorSpan, colorSpanStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(style, styleStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                append(" " + context.getString(R.string.mentioned_you) + ": ")
                val styleMessage = StyleSpan(BOLD)
                // The bold span starts at the opening quote and ends after the closing one, so the
                // quotes are bold too. For what = "hi", it covers all four characters of "hi" with
                // its quotes.
                val styleMessageStart = length
                append("\"" + item.signal.what + "\"")
                setSpan(styleMessage, styleMessageStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
            }.let { SpannedString(it) }
            // A null from formatShortDate is shown as an empty date.
            textDate.text = formatShortDate(item.signal.date).orEmpty()
        }
    }
}
