/*
 * Fills one post row of the signals list. It works as a bind callback that takes a payload list,
 * not as a whole binder. Its owner passes in the view holder and the already-found avatar, badge,
 * message and date views. Each call reads the holder's current item, so one instance can serve
 * every item the holder shows.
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

/**
 * Holds the views and the holder for one row. adapterDelegate.item is read on each call rather
 * than kept, so the row always shows the item being bound now.
 */
class PostSignalItemBind(
    private val imageAvatar: AvatarView,
    private val adapterDelegate: AdapterDelegateViewHolder<SignalsPageView.SignalPostItem>,
    private val iconNetworkType: ImageView,
    private val textMessage: TextView,
    private val textDate: TextView
) : (List<Any>) -> Unit {

    /**
     * The payload list is ignored: every call rebuilds the avatar, badge, message and date in
     * full.
     */
    override fun invoke(it: List<Any>) {
        imageAvatar.setAvatar(adapterDelegate.item.signal.avatarUrl, adapterDelegate.item.signal.fullName, textSize = 8)
        iconNetworkType.setImageDrawable(
            adapterDelegate.context.getSocialNetworkIcon(adapterDelegate.item.signal.source)
        )
        textMessage.text = SpannableStringBuilder().apply {
            val style = StyleSpan(BOLD)
            val styleStart = length
            val colorSpan = ForegroundColorSpan(
                ContextCompat.getColor(adapterDelegate.itemView.context, R.color.cpv_text_action)
            )
            val colorSpanStart = length
            append(adapterDelegate.item.signal.fullName)
            setSpan(colorSpan, colorSpanStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
            // Both spans cover only the name, from 0 to its length, for example 0 to 7 for "Ann
            // Lee". The exclusive end keeps the phrase after it plain.
            setSpan(style, styleStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
            append(" " + adapterDelegate.context.getString(R.string.posted) + ": ")
            val styleMessage = StyleSpan(BOLD)
            val styleMessageStart = length
            append("\"" + adapterDelegate.item.signal.what + "\"")
            // The bold span includes both quotes, so for what = "ok" it covers four characters.
            setSpan(styleMessage, styleMessageStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
        }.let { SpannedString(it) }
        // A null from formatShortDate is shown as an empty date.
        textDate.text = formatShortDate(adapterDelegate.item.signal.date).orEmpty()
    }
}
