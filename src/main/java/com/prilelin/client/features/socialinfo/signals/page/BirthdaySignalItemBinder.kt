/*
 * Fills one birthday row of the signals list. The invoke body runs with the view holder: it looks
 * up the avatar, message and date views once, then registers a bind block. That block redraws
 * those views from the holder's current item each time the holder is bound. Only the person's name
 * in the message is bold and colored.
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

object BirthdaySignalItemBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalBirthdayItem>) -> Unit {

    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<SignalsPageView.SignalBirthdayItem>) = with(adapterDelegate) {
        val imageAvatar = adapterDelegate.findViewById<AvatarView>(R.id.imageview_itemsignalbirthday_avatar)
        val textMessage = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalbirthday_message)
        val textDate = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalbirthday_data)

        adapterDelegate.bind {
            imageAvatar.setAvatar(item.signal.avatarUrl, item.signal.fullName, textSize = 8)
            // Both name spans start at the builder's length before the name is appended, which is
            // 0 here. They end at its length after the append, so "Ann Lee" gets 0 to 7. The
            // exclusive end keeps the phrase appended later plain. The result is copied into an
            // immutable SpannedString before it becomes the text.
            textMessage.text = SpannableStringBuilder().apply {
                val style = StyleSpan(BOLD)
                val styleStart = length
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                val colorSpanStart = length
                append(item.signal.fullName)
                setSpan(colorSpan, colorSpanStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(style, styleStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                append(" " + context.getString(R.string.has_a_birthday_today))
            }.let { SpannedString(it) }
            // A null from formatShortDate is shown as an empty date.
            textDate.text = formatShortDate(item.signal.date).orEmpty()
        }
    }
}
