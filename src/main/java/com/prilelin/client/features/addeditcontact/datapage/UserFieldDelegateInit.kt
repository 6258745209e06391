/*
 * Sets up each new user-field view holder once. It finds the row's views by id, attaches the
 * choose, add-value and change-primary tap listeners, and registers a UserFieldBinder that
 * repaints those views on every bind. The listeners receive the holder itself, so they read
 * whichever item is bound when tapped. The binder receives the shared adapter and recycler view to
 * inspect neighbouring rows and resolve group logos.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

internal class UserFieldDelegateInit(
    private val owner: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (AdapterDelegateViewHolder<AddEditContactDataPageView.UserFieldItem>) -> Unit {
    override operator fun invoke(adapterDelegate: AdapterDelegateViewHolder<AddEditContactDataPageView.UserFieldItem>) {
        with(adapterDelegate) {
            // Lookups happen only here, per holder, and the found views are handed to the binder,
            // so repeated binds do no findViewById calls.
            val textFieldTitle =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_title)
            val iconFieldType =
                findViewById<ImageView>(R.id.imageview_itemusercontactdatafield_icon)
            val imageFieldAvatar =
                findViewById<AvatarView>(R.id.imageview_itemusercontactdatafield_avatar)
            val textFieldValue =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_value)
            val textFieldLabel =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_label)
            val textFieldPrimaryLabel =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_primary_label)
            val textFieldAdd =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_add_value)
            val textFieldChangePrimary =
                findViewById<TextView>(R.id.textview_itemusercontactdatafield_change_primary)

            // The whole row is the choose target. UserFieldBinder disables it for non-editable
            // fields, which stops this listener from firing.
            itemView.setOnClickListener(UserFieldChooseClickListener(owner, this))
            // Add-value and change-primary are separate targets. The binder shows or hides both
            // with one shared flag.
            textFieldAdd.setOnClickListener(UserFieldAddClickListener(owner, this))
            textFieldChangePrimary.setOnClickListener(
                UserFieldPrimaryClickListener(
                    owner, this
                )
            )

            // bind registers the binder to run each time this holder is bound to an item. The
            // avatar corner radius is fixed at 6 here.
            bind(
                UserFieldBinder(
                    adapterDelegate = this,
                    adapter = adapter,
                    iconFieldType = iconFieldType,
                    recyclerView = recyclerView,
                    textFieldTitle = textFieldTitle,
                    imageFieldAvatar = imageFieldAvatar,
                    textFieldValue = textFieldValue,
                    textFieldLabel = textFieldLabel,
                    textFieldPrimaryLabel = textFieldPrimaryLabel,
                    textFieldAdd = textFieldAdd,
                    textFieldChangePrimary = textFieldChangePrimary,
                    avatarCornerRadius = 6
                )
            )
        }
    }
}
