/*
 * Fills one new-position row of the signals list. The invoke body looks up the avatar, message and
 * date views once per view holder. It then registers a bind block that redraws them from the
 * current item each time the holder is bound. Only the name is bold and colored, and the phrase
 * after it is plain.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.graphics.Typeface.BOLD
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.datetime.formatShortDate

object PositionSignalItemBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalPositionItem>) -> Unit {

    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<SignalsPageView.SignalPositionItem>) = with(adapterDelegate) {
        val imageAvatar = adapterDelegate.findViewById<AvatarView>(R.id.imageview_itemsignalposition_avatar)
        val textMessage = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalposition_message)
        val textDate = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalposition_data)

        adapterDelegate.bind {
            imageAvatar.setAvatar(item.signal.avatarUrl, item.signal.fullName, textSize = 8)
            textMessage.text = SpannableStringBuilder().apply {
                val style = StyleSpan(BOLD)
                val styleStart = length
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                val colorSpanStart = length
                append(item.signal.fullName)
                // Both spans run from 0 to the name's length, so "Ann Lee" gets 0 to 7. The
                // exclusive end keeps the appended phrase outside both spans.
                setSpan(colorSpan, colorSpanStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(style, styleStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                append(" " + context.getString(R.string.started_new_position))
            }.let { SpannedString(it) }
            // A null from formatShortDate is shown as an empty date.
            textDate.text = formatShortDate(item.signal.date).orEmpty()
        }
    }
}
