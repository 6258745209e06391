/*
 * Fills one user-field row of the contact data list each time an item is bound. It compares the
 * row's group with the adapter items just above and below to pick a border shape, to show the
 * group icon and title only on a group's first row, and to decide whether a divider goes under the
 * value. The row shows the assigned user's avatar and name, or an unassigned placeholder when no
 * user is set.
 */
package com.prilelin.client.features.contactdatafields.datapage

import com.prilelin.client.domain.entities.showGroupLogo
import android.content.getDataFieldIcon
import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView

import kotlinx.capitalizeFirst

class ContactUserFieldBinding(
    private val adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactUserFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val iconFieldType: ImageView,
    private val recyclerView: RecyclerView,
    private val textFieldTitle: TextView,
    private val imageFieldAvatar: AvatarView,
    private val avatarCornerRadius: Int,
    private val textFieldValue: TextView,
    private val textFieldLabel: TextView,
    private val textFieldPrimaryLabel: TextView,
    private val viewValueDivider: View
) : (List<Any>) -> Unit {

    /**
     * Called with the bind payloads, which are ignored; every view is set again on each call, so a
     * recycled holder keeps nothing from its previous item.
     */
    override fun invoke(it: List<Any>) {
        // The row's border shape depends on whether its neighbours belong to the same group
        val isSingle =
            (adapterDelegate.adapterPosition == 0
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is ContactDataPageView.ContactDataFieldItem
                    && (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId))
                    && (adapterDelegate.adapterPosition == adapter.items.size - 1
                    || adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) !is ContactDataPageView.ContactDataFieldItem
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

        // Unlike the bottom check below, a preceding item that is not a ContactDataFieldItem does
        // not make this row a top; only position 0 or a preceding data field of another group
        // does.
        val isTop =
            adapterDelegate.adapterPosition == 0
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is ContactDataPageView.ContactDataFieldItem
                    && (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

        // isSingle is exactly isTop and isBottom together: for groups A, A, B at positions 0 to 2
        // ending the list, the rows are top, bottom and single.
        val isBottom =
            adapterDelegate.adapterPosition == adapter.items.size - 1
                    || adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) !is ContactDataPageView.ContactDataFieldItem
                    || (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as ContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId

        adapterDelegate.itemView.background = ContextCompat.getDrawable(
            adapterDelegate.context,
            when {
                // isSingle is tested first because a single row also satisfies isTop and isBottom.
                isSingle -> R.drawable.background_rounded_full_bordered
                isTop -> R.drawable.background_rounded_top_bordered
                isBottom -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // INVISIBLE rather than GONE keeps the icon's space on rows that do not start a group.
        iconFieldType.visibility = if (!isSingle && !isTop) View.INVISIBLE else View.VISIBLE
        // With showGroupLogo the logo is looked up by groupLogoId (empty when null), otherwise an
        // icon is chosen by group name; a failed lookup or a null group name sets a null drawable,
        // clearing the image.
        iconFieldType.setImageDrawable(
            if (adapterDelegate.item.field.showGroupLogo)
                recyclerView.getCustomFieldLogoResourceId(adapterDelegate.item.field.groupLogoId.orEmpty())
                    ?.let { resId ->
                        ContextCompat.getDrawable(
                            adapterDelegate.context,
                            resId
                        )
                    }
            else
                adapterDelegate.item.field.groupName?.let { groupName ->
                    adapterDelegate.context.getDataFieldIcon(groupName)
                }
        )

        textFieldTitle.text =
            adapterDelegate.item.field.groupName?.capitalizeFirst()
        textFieldTitle.visibility(isSingle || isTop)

        // The label is the capitalised field name in both branches; only the avatar and value text
        // depend on whether a user is assigned.
        if (adapterDelegate.item.user != null) {
            imageFieldAvatar.setAvatar(
                avatarUrl = adapterDelegate.item.user?.avatarUrl,
                name = adapterDelegate.item.user?.fullName ?: "",
                textSize = 13,
                cornerRadius = avatarCornerRadius
            )
            textFieldValue.text = adapterDelegate.item.user?.fullName
            textFieldLabel.text = adapterDelegate.item.field.name.capitalizeFirst()
        } else {
            imageFieldAvatar.setDrawable(
                ContextCompat.getDrawable(
                    adapterDelegate.context,
                    R.drawable.background_profile_avatar_unassigned
                )
            )
            textFieldValue.text = adapterDelegate.context.getString(R.string.unassigned)
            textFieldLabel.text = adapterDelegate.item.field.name.capitalizeFirst()
        }

        // The isNotEmpty check keeps an empty primary value from matching an empty first value.
        textFieldPrimaryLabel.visibility(
            adapterDelegate.item.field.primaryValue?.isNotEmpty() == true
                    && adapterDelegate.item.field.primaryValue == adapterDelegate.item.field.value?.firstOrNull()
        )

        // No divider on a group's last row, on contact-info groups or at the list end; otherwise
        // one appears only when the next row's fieldKind differs, e.g. phone, phone, email in one
        // group gives a divider under the second phone only.
        viewValueDivider.background =
            if (isSingle || isBottom ||
                adapterDelegate.item.field.isContactInfoGroup() ||
                adapterDelegate.adapterPosition >= adapter.items.lastIndex ||
                (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as ContactDataPageView.ContactDataFieldItem).field.fieldType.fieldKind == adapterDelegate.item.field.fieldType.fieldKind
            )
                null
            else
                ContextCompat.getDrawable(
                    adapterDelegate.context,
                    R.drawable.background_vertical_separator_bottom
                )
    }

}
