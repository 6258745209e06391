/*
 * Repaints a user-typed contact data row on each bind. It first works out from the neighbouring
 * adapter items whether the row opens or closes its group. It then sets the row's enabled state,
 * bordered background, group icon and title, and either the assigned user's avatar and name or an
 * unassigned placeholder. Last, it sets the visibility of the primary label and of the add and
 * change-primary controls. All state comes from the holder's current item and the shared adapter's
 * items list. UserFieldDelegateInit builds it once per holder with the views already looked up.
 */
package com.prilelin.client.features.addeditcontact.datapage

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
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.showGroupLogo

/**
 * The view references are resolved once per holder, so each bind only reads the item and its
 * neighbours.
 */
internal class UserFieldBinder(
    private val adapterDelegate: AdapterDelegateViewHolder<AddEditContactDataPageView.UserFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val iconFieldType: ImageView,
    private val recyclerView: RecyclerView,
    private val textFieldTitle: TextView,
    private val imageFieldAvatar: AvatarView,
    private val avatarCornerRadius: Int,
    private val textFieldValue: TextView,
    private val textFieldLabel: TextView,
    private val textFieldPrimaryLabel: TextView,
    private val textFieldAdd: TextView,
    private val textFieldChangePrimary: TextView
) : (List<Any?>) -> Unit {
    /**
     * The payload list it is never read, so every bind redraws the whole row.
     */
    override fun invoke(it: List<Any?>) {
        // Both group-boundary checks compare neighbours at this index. A neighbour that is missing
        // or is not a ContactDataFieldItem never counts as a group boundary.
        val adapterPosition = adapterDelegate.adapterPosition

        // A row starts or ends its group when the neighbouring field belongs to another group
        val isFirstField =
            adapterPosition == 0 || (adapter.items.getOrNull(adapterPosition - 1) is AddEditContactDataPageView.ContactDataFieldItem &&
                    (adapter.items.getOrNull(adapterPosition - 1) as AddEditContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)
        // Mirrors the first-field check on the next item. The last adapter position always closes
        // a group, a next field with another groupId closes it, and any other next item leaves
        // isLastField false.
        val isLastField =
            adapterPosition == adapter.items.size - 1 || (adapter.items.getOrNull(adapterPosition + 1) is AddEditContactDataPageView.ContactDataFieldItem &&
                    (adapter.items.getOrNull(adapterPosition + 1) as AddEditContactDataPageView.ContactDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)

        // Add and change-primary show only for multiples fields, and only on the last of adjacent
        // rows sharing the field name. This check uses bindingAdapterPosition, not
        // adapterPosition. Example: two consecutive UserFieldItems named X; the first row hides
        // the controls and the second shows them.
        val textFieldAddVisibility = adapterDelegate.item.field.multiples &&
                !(adapter.items.getOrNull(adapterDelegate.bindingAdapterPosition + 1) is AddEditContactDataPageView.UserFieldItem &&
                        (adapter.items.getOrNull(adapterDelegate.bindingAdapterPosition + 1) as? AddEditContactDataPageView.UserFieldItem)?.field?.name == adapterDelegate.item.field.name)

        // The row itself is the choose tap target, and a disabled view delivers no clicks, so
        // non-editable fields cannot be chosen.
        adapterDelegate.itemView.isEnabled = adapterDelegate.item.field.isEditable
        // Example: a group of one row gets background_rounded_full_bordered. A group of three gets
        // rounded_top, then sides, then rounded_botom.
        adapterDelegate.itemView.background = ContextCompat.getDrawable(
            adapterDelegate.context, when {
                isFirstField && isLastField -> R.drawable.background_rounded_full_bordered
                isFirstField -> R.drawable.background_rounded_top_bordered
                isLastField -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // INVISIBLE, unlike GONE, keeps the icon's layout space on rows after the first.
        iconFieldType.visibility = if (isFirstField) View.VISIBLE else View.INVISIBLE
        iconFieldType.setImageDrawable(
            if (adapterDelegate.item.field.showGroupLogo) {
                // Rows flagged showGroupLogo look their icon up by groupLogoId. When no resource
                // id comes back, the icon is set to null.
                recyclerView.getCustomFieldLogoResourceId(adapterDelegate.item.field.groupLogoId.orEmpty())
                    ?.let { ContextCompat.getDrawable(adapterDelegate.context, it) }
            } else {
                // Otherwise the icon comes from groupName, and a null groupName clears it.
                adapterDelegate.item.field.groupName?.let { adapterDelegate.context.getDataFieldIcon(it) }
            }
        )

        textFieldTitle.text = adapterDelegate.item.field.groupName?.capitalizeFirst()
        // The title is set on every row but shown only on a group's first row. GONE removes its
        // space on the rest.
        textFieldTitle.visibility = if (isFirstField) View.VISIBLE else View.GONE

        // With no user, the row shows the unassigned avatar drawable and string. The label is the
        // capitalised field name in both branches.
        if (adapterDelegate.item.user != null) {
            // avatarCornerRadius arrives as 6 from UserFieldDelegateInit.
            imageFieldAvatar.setAvatar(
                adapterDelegate.item.user?.avatarUrl,
                adapterDelegate.item.user?.fullName.orEmpty(),
                13,
                avatarCornerRadius
            )
            textFieldValue.text = adapterDelegate.item.user?.fullName
            textFieldLabel.text = adapterDelegate.item.field.name.capitalizeFirst()
        } else {
            imageFieldAvatar.setDrawable(
                ContextCompat.getDrawable(
                    adapterDelegate.context, R.drawable.background_profile_avatar_unassigned
                )
            )
            textFieldValue.text = adapterDelegate.context.getString(R.string.unassigned)
            textFieldLabel.text = adapterDelegate.item.field.name.capitalizeFirst()
        }

        // Shown only when primaryValue is non-empty and equals the first entry of value. Example:
        // primaryValue "a" with value ["a","b"] shows it, while ["b","a"] or a null value hides
        // it.
        textFieldPrimaryLabel.visibility(
            !adapterDelegate.item.field.primaryValue.isNullOrEmpty() &&
                    adapterDelegate.item.field.primaryValue == adapterDelegate.item.field.value?.firstOrNull()
        )
        // Both controls share one flag, so change-primary appears exactly where add-value does.
        textFieldAdd.visibility(textFieldAddVisibility)
        textFieldChangePrimary.visibility(textFieldAddVisibility)
    }
}
