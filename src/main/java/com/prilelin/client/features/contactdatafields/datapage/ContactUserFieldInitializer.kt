/*
 * Prepares a user-field row's view holder: it looks up the row's views by id and registers a
 * ContactUserFieldBinding as the holder's bind callback, which fills those views each time an item
 * is bound. The adapter and recycler view are only passed through, since the binding reads
 * neighbouring items to pick borders and uses the recycler view to resolve group logos.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

class ContactUserFieldInitializer(
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (AdapterDelegateViewHolder<ContactDataPageView.ContactUserFieldItem>) -> Unit {

    /**
     * The views found here are captured by the binding, so these lookups are not repeated on later
     * binds.
     */
    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactUserFieldItem>) {
        val textFieldTitle: TextView =
            adapterDelegate.findViewById(R.id.textview_itemusercontactdatafield_title)
        val iconFieldType: ImageView =
            adapterDelegate.findViewById(R.id.imageview_itemusercontactdatafield_icon)
        val imageFieldAvatar: AvatarView =
            adapterDelegate.findViewById(R.id.imageview_itemusercontactdatafield_avatar)
        val textFieldValue: TextView =
            adapterDelegate.findViewById(R.id.textview_itemusercontactdatafield_value)
        val textFieldLabel: TextView =
            adapterDelegate.findViewById(R.id.textview_itemusercontactdatafield_label)
        val textFieldPrimaryLabel: TextView =
            adapterDelegate.findViewById(R.id.textview_itemusercontactdatafield_primary_label)
        val viewValueDivider: View =
            adapterDelegate.findViewById(R.id.view_itemusercontactdatafield_value_divider)

        // Plain value handed to setAvatar as cornerRadius; no density conversion is applied here.
        val avatarCornerRadius = 6

        adapterDelegate.bind(ContactUserFieldBinding(adapterDelegate, adapter,
            iconFieldType, recyclerView, textFieldTitle, imageFieldAvatar, avatarCornerRadius, textFieldValue, textFieldLabel,
            textFieldPrimaryLabel, viewValueDivider))
    }

}
