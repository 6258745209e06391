/*
 * Prepares a response-row view holder by finding its child views, attaching click listeners and
 * registering a ResponseItemBinder as its bind callback. Taps on the row, the status, the avatar
 * and the owner name each go to a listener that holds the same WebformDetailsView and holder, so
 * events are raised through the view's uiEvents. The views found here are handed to the binder,
 * which only writes to them on each bind. Sizing values for the avatar and the field values are
 * fixed here as well.
 */
package com.prilelin.client.features.webformdetails

import android.widget.ImageView
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ContactAvatarsView

class ResponseHolderInitializer(
    private val webformDetailsView: WebformDetailsView,
) : (AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>) -> Unit {

    override fun invoke(
        holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>
    ) {
        // Every view is looked up once here and kept by the binder, so repeated binds do no view
        // searches.
        val textTitle = holder.itemView
            .findViewById<TextView>(R.id.textview_itemwebformresponse_responses_title)
        val textDate = holder.itemView
            .findViewById<TextView>(R.id.textview_itemwebformresponse_date)
        val textStatus = holder.itemView
            .findViewById<TextView>(R.id.textview_itemwebformresponse_status)
        val textValues = holder.itemView
            .findViewById<TextView>(R.id.textview_itemwebformresponse_values)
        val imageOwnerAvatar = holder.itemView
            .findViewById<AvatarView>(R.id.imageview_itemwebformresponse_owner_avatar)
        val textOwnerName = holder.itemView
            .findViewById<TextView>(R.id.textview_itemwebformresponse_owner_name)
        val iconLink = holder.itemView
            .findViewById<ImageView>(R.id.imageview_itemwebformresponse_link)
        val listRelatedContactsAvatars = holder.itemView
            .findViewById<ContactAvatarsView>(R.id.relatedcontactsview_itemwebformresponse_avatars)

        // The listeners are attached before any item is bound; each one reads holder.item only
        // when tapped, so they stay correct for whatever item the holder shows later.
        holder.itemView.setOnClickListener(
            RespondClickListener(webformDetailsView, holder)
        )
        textStatus.setOnClickListener(
            RespondStatusClickListener(webformDetailsView, holder)
        )
        imageOwnerAvatar.setOnClickListener(
            OwnerAvatarClickListener(webformDetailsView, holder)
        )
        textOwnerName.setOnClickListener(
            OwnerNameClickListener(webformDetailsView, holder)
        )
        // The trailing 12, 6 and 1.3f fill the binder's avatarTextSize, avatarRadius and
        // valueTextScaleSize parameters; 1.3f makes each value part 1.3 times the size of the
        // surrounding text.
        holder.bind(
            ResponseItemBinder(
                textTitle,
                holder,
                textDate,
                textStatus,
                textValues,
                iconLink,
                listRelatedContactsAvatars,
                textOwnerName,
                imageOwnerAvatar,
                12,
                6,
                1.3f
            )
        )
    }
}
