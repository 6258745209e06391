/*
 * Fills a response row from the holder's current item each time it is bound: the title, date,
 * status, a styled run of field values, the linked-contact indicator and the assignee. The views
 * and sizing values come in through the constructor, so binding only writes to them, and the
 * payload list passed to invoke is ignored. All field values are joined into one spannable string
 * in which each value is bold and scaled by valueTextScaleSize. The assignee part sets text, color
 * and avatar in both of its branches.
 */
package com.prilelin.client.features.webformdetails

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ContactAvatarsView
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.entities.WebformResponseFieldEntity

class ResponseItemBinder(
    private val textTitle: TextView,
    private val holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>,
    private val textDate: TextView,
    private val textStatus: TextView,
    private val textValues: TextView,
    private val iconLink: ImageView,
    private val listRelatedContactsAvatars: ContactAvatarsView,
    private val textOwnerName: TextView,
    private val imageOwnerAvatar: AvatarView,
    private val avatarTextSize: Int,
    private val avatarRadius: Int,
    private val valueTextScaleSize: Float
) : (List<@JvmWildcard Any>) -> Unit {

    override fun invoke(it: List<@JvmWildcard Any>) {
        // The title's visibility depends on whether this row is at bindingAdapterPosition 0; every
        // other position passes false.
        textTitle.visibility(holder.bindingAdapterPosition == 0)
        textDate.text = formatDateTime(holder.item.response.receivedAt)
        textStatus.text = holder.item.response.status
        // Each field is rendered as "label: value", with the value part scaled and in bold
        val values = SpannableStringBuilder().apply {
            // The label falls back to fieldName when it is null. For example, with Name=Ann and
            // Age=null the text becomes "Name: Ann Age: <empty>". Bold covers "Ann" and "<empty>",
            // and the size span covers " Ann " and " <empty>".
            holder.item.response.responseValues.forEachIndexed { index, entity: WebformResponseFieldEntity ->
                append(entity.field.fieldDefinition.label ?: entity.field.fieldDefinition.fieldName)
                append(":")
                val sizeSpan = RelativeSizeSpan(valueTextScaleSize)
                // The size span starts at the space after the colon, so the gap before the value
                // is scaled together with the value.
                val sizeSpanStart = length
                append(" ")

                val boldSpan = StyleSpan(Typeface.BOLD)
                val boldSpanStart = length
                append(entity.value ?: "<empty>")
                // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start would join it
                // and text added at its end would not, so later appends stay unstyled.
                setSpan(boldSpan, boldSpanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // A separating space goes only between entries, never after the last one; it falls
                // inside the current size span because that span is set after it.
                if (index < holder.item.response.responseValues.lastIndex) append(" ")
                setSpan(sizeSpan, sizeSpanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        textValues.text = SpannedString(values)
        // The link icon and the avatar list both follow linkedContact. A non-null contact gives
        // true visibility and a one-element list; null gives false and an empty list.
        iconLink.visibility(holder.item.response.linkedContact != null)
        listRelatedContactsAvatars.setContacts(
            holder.item.response.linkedContact
                ?.let { listOf(it) }
                ?: emptyList()
        )
        val assignee = holder.item.response.assignee
        // Both branches set the name text, the text color and the avatar, so a holder reused for
        // another item never keeps the previous assignee's look.
        if (assignee != null) {
            textOwnerName.text = assignee.fullName
            textOwnerName.setTextColor(ContextCompat.getColor(holder.context, R.color.cpv_text_title))
            // A missing avatarUrl is passed as an empty string; the avatar also gets fullName and
            // the text size and radius set by the initializer.
            imageOwnerAvatar.setAvatar(assignee.avatarUrl.orEmpty(), assignee.fullName, avatarTextSize, avatarRadius)
        } else {
            // With no assignee, the row shows the not-assigned string in the action color and a
            // placeholder drawable instead of an avatar.
            textOwnerName.text = holder.context.getString(R.string.not_assigned)
            textOwnerName.setTextColor(ContextCompat.getColor(holder.context, R.color.cpv_text_action))
            imageOwnerAvatar.setDrawable(
                ContextCompat.getDrawable(holder.context, R.drawable.background_profile_avatar_not_assigned)
            )
        }
    }
}
