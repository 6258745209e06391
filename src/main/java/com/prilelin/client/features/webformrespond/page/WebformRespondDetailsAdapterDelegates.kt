/*
 * Builds the adapter delegates that render the field-value, assignee and status rows of a list
 * held by a heterogeneous adapter. Each delegate inflates its own layout and looks up its views
 * once, when the row holder is created. It then writes the current item's fields into those views
 * on every bind. The assignee and status delegates also take callbacks, which they set as click
 * listeners on the whole row. Those listeners read the item when the click happens, so they use
 * whichever item was bound to that row last.
 */
package com.prilelin.client.features.webformrespond.page

import android.graphics.PorterDuff
import android.view.getFormLogoResourceId
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.UserEntity

fun respondFieldValueItemDelegate(): AdapterDelegate<List<Item>> {
    return adapterDelegate<RespondFieldValueItem, Item>(R.layout.item_respond_field_value) {
        val icon = findViewById<ImageView>(R.id.imageview_itemrespondfieldvalue_icon)
        val value = findViewById<TextView>(R.id.textview_itemrespondfieldvalue_value)
        val label = findViewById<TextView>(R.id.textview_itemrespondfieldvalue_label)
        bind {
            // A null icon id, or an id that getFormLogoResourceId maps to null, sets a null
            // drawable, so a recycled row never keeps the previous item's icon.
            icon.setImageDrawable(item.iconId?.let { itemView.getFormLogoResourceId(it)?.let { ContextCompat.getDrawable(context, it) } })
            icon.setColorFilter(ContextCompat.getColor(context, R.color.background_form_field_icon), PorterDuff.Mode.MULTIPLY)
            value.text = item.value
            label.text = item.label
        }
    }
}

fun respondAssigneeItemDelegate(userClick: (UserEntity?) -> Unit): AdapterDelegate<List<Item>> {
    return adapterDelegate<RespondAssigneeItem, Item>(R.layout.item_respond_assignee) {
        itemView.setOnClickListener {
            userClick(item.user)
        }
        val icon = findViewById<AvatarView>(R.id.imageview_itemrespondassigne_user_icon)
        val title = findViewById<TextView>(R.id.textview_itemrespondassigne_user_title)
        bind {
            val user = item.user
            // A null user and a user whose isUnassigned flag is set get the same unassigned text
            // and placeholder drawable.
            if (user == null) {
                title.text = context.getString(R.string.unassigned)
                icon.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
            } else {
                if (!user.isUnassigned) {
                    title.text = user.fullName
                    // When fullName is null, setAvatar receives an empty string and the title text
                    // is set to null.
                    icon.setAvatar(user.avatarUrl, user.fullName ?: "", 13, 6)
                } else {
                    title.text = context.getString(R.string.unassigned)
                    icon.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
                }
            }
        }
    }
}

fun respondStatusItemDelegate(statusClick: () -> Unit): AdapterDelegate<List<Item>> {
    return adapterDelegate<RespondStatusItem, Item>(R.layout.item_respond_status) {
        itemView.setOnClickListener {
            statusClick()
        }
        val status = findViewById<TextView>(R.id.textview_itemrespondstatus_status)
        bind {
            status.text = item.status
        }
    }
}
