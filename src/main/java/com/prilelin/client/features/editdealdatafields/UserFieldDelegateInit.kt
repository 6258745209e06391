/*
 * Sets up list rows for user fields. A tap on a row sends a ChooseUserClicked event with the
 * field's id. Each bind gives the row a bordered background that rounds the top or bottom where
 * its group of neighbouring rows begins or ends. It then shows either the assigned user's avatar
 * and full name or an unassigned placeholder, with the field name as the label.
 */
package com.prilelin.client.features.editdealdatafields

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DealDataFieldItem

class UserFieldDelegateInit(private val dealDataFieldsView: EditDealDataFieldsView,
                            private val adapter: HeterogeneousAdapter)
    : (AdapterDelegateViewHolder<EditDealDataFieldsView.UserFieldItem>) -> Unit {

    /**
     * Runs once for each new holder; the found views and the corner radius are shared by every
     * later bind of that holder.
     */
    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<EditDealDataFieldsView.UserFieldItem>) {
        val imageFieldAvatar: AvatarView =
            adapterDelegate.findViewById(R.id.imageview_itemuserdealdatafield_avatar)

        val textFieldValue: TextView =
            adapterDelegate.findViewById(R.id.textview_itemuserdealdatafield_value)

        val textFieldLabel: TextView =
            adapterDelegate.findViewById(R.id.textview_itemuserdealdatafield_label)

        // Passed to setAvatar on every bind, so all user rows use the same avatar corner radius.
        val avatarCornerRadius = 6

        // Opens the user choice for this row's field, whatever the user currently assigned to it.
        adapterDelegate.itemView.setOnClickListener {
            dealDataFieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.ChooseUserClicked(adapterDelegate.item.field.fieldId))
        }

        adapterDelegate.bind({

            // The background shape depends on whether the neighbouring fields belong to the same group
            val isFirstField: Boolean = adapterDelegate.adapterPosition == 0
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is DealDataFieldItem
                    && (adapter.items.getOrNull(
                adapterDelegate.adapterPosition - 1
            ) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

            // The row counts as last if it ends the list or if the next row is a field from
            // another group; a following row that is not a DealDataFieldItem leaves this false.
            val isLastField: Boolean = adapterDelegate.adapterPosition == adapter.items.size - 1
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) is DealDataFieldItem
                    && (adapter.items.getOrNull(
                adapterDelegate.adapterPosition + 1
            ) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

            adapterDelegate.itemView.background = ContextCompat.getDrawable(
                adapterDelegate.context, when {
                    // Checked first because a row that both starts and ends its group would also
                    // match each of the single-edge cases.
                    isFirstField && isLastField -> R.drawable.background_rounded_full_bordered
                    isFirstField -> R.drawable.background_rounded_top_bordered
                    isLastField -> R.drawable.background_rounded_botom_bordered
                    else -> R.drawable.background_sides_bordered
                }
            )

            // With a user present, a blank full name is passed as an empty string rather than
            // null.
            if (adapterDelegate.item.user != null) {
                imageFieldAvatar.setAvatar(
                    adapterDelegate.item.user?.avatarUrl,
                    adapterDelegate.item.user?.fullName ?: "",
                    13,
                    avatarCornerRadius
                )

                textFieldValue.text = adapterDelegate.item.user?.fullName
                textFieldLabel.text = adapterDelegate.item.field.fieldName.capitalize()
            } else {
                // With no user, a fixed unassigned drawable and text replace the avatar and name.
                // Both branches set all three views, so a recycled row keeps nothing from its last
                // item.
                imageFieldAvatar.setDrawable(ContextCompat.getDrawable(adapterDelegate.context, R.drawable.background_profile_avatar_unassigned))
                textFieldValue.text = adapterDelegate.context.getString(R.string.unassigned)
                textFieldLabel.text = adapterDelegate.item.field.fieldName.capitalize()
            }
        })

    }
}
