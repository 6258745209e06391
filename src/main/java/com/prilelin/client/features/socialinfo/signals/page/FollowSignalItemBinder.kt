/*
 * Fills one follow row of the signals list. The invoke body looks up the avatar, network badge,
 * message and date views once per view holder. The bind block it registers refreshes them from the
 * current item on every bind. The badge comes from the signal's source. The message has a bold,
 * colored name, an optional bold handle, then a plain phrase.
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

object FollowSignalItemBinder : (AdapterDelegateViewHolder<SignalsPageView.SignalFollowItem>) -> Unit {

    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<SignalsPageView.SignalFollowItem>) = with(adapterDelegate) {
        val imageAvatar = adapterDelegate.findViewById<AvatarView>(R.id.imageview_itemsignalfollow_avatar)
        val iconNetworkType = adapterDelegate.findViewById<ImageView>(R.id.imageview_itemsignalfollow_network_type)
        val textMessage = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalfollow_message)
        val textDate = adapterDelegate.findViewById<TextView>(R.id.textview_itemsignalfollow_data)

        adapterDelegate.bind {
            imageAvatar.setAvatar(item.signal.avatarUrl, item.signal.fullName, textSize = 8)
            iconNetworkType.setImageDrawable(context.getSocialNetworkIcon(item.signal.source))
            textMessage.text = SpannableStringBuilder().apply {
                val style = StyleSpan(BOLD)
                val styleStart = length
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                val colorSpanStart = length
                append(item.signal.fullName)
                // The color and bold spans both cover exactly the name. With
                // SPAN_INCLUSIVE_EXCLUSIVE, text appended after the name does not take either
                // span.
                setSpan(colorSpan, colorSpanStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(style, styleStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                // A null screenName and an empty one are handled the same way: no handle is
                // appended.
                val screenName = item.signal.screenName?.takeIf { it.isNotEmpty() }
                if (screenName != null) {
                    val styleSocial = StyleSpan(BOLD)
                    // The handle span starts at the leading space. For name "Ann Lee" and
                    // screenName "ann", it covers " @ann " at 7 to 13. That part is bold only,
                    // because the color span was set on the name alone.
                    val styleSocialStart = length
                    append(" @$screenName ")
                    setSpan(styleSocial, styleSocialStart, length, SPAN_INCLUSIVE_EXCLUSIVE)
                }
                append(" " + context.getString(R.string.started_following))
            }.let { SpannedString(it) }
            // A null from formatShortDate is shown as an empty date.
            textDate.text = formatShortDate(item.signal.date).orEmpty()
        }
    }
}
