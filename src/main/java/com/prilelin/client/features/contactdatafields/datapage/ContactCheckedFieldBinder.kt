/*
 * Binds one checked-field row of the contact data page, styling it by where it sits within its
 * field group. It works out from the adapter position and the neighbouring adapter items whether
 * the row is alone in its group, starts it or ends it. That position picks the row's rounded
 * background and decides whether the group icon and title show. The stored value sets the checkbox
 * image, and the fields of the next item decide whether a bottom divider is drawn.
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

import kotlinx.capitalizeFirst

/**
 * Serves as the bind callback of an adapter delegate: every bind calls invoke, and the payloads
 * list is ignored, so each bind redraws the whole row.
 */
@Suppress("MagicNumber")
internal class ContactCheckedFieldBinder(
    private val adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactCheckedFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val iconFieldType: ImageView,
    private val recyclerView: RecyclerView,
    private val textFieldTitle: TextView,
    private val textFieldValue: TextView,
    private val checkedFieldType: ImageView,
    private val viewValueDivider: View
) : (List<Any>) -> Unit {

    /**
     * Only position 0, the last index, or a neighbouring ContactDataFieldItem with another groupId
     * marks a group edge; a null neighbour or one of any other type counts as the same group. For
     * example, with [A group 1, this row group 1, B group 2], firstOfGroup is false and
     * lastOfGroup is true.
     */
    override fun invoke(payloads: List<Any>) {
        // The item is both the first and the last one of its group
        val singleInGroup = (adapterDelegate.adapterPosition == 0 ||
            adapter.items.getOrNull(adapterDelegate.adapterPosition - 1)
                .let { item ->
                    item is ContactDataPageView.ContactDataFieldItem &&
                        item.field.groupId != adapterDelegate.item.field.groupId
                }) &&
            (adapterDelegate.adapterPosition == adapter.items.size - 1 ||
                adapter.items.getOrNull(adapterDelegate.adapterPosition + 1)
                    .let { item ->
                        item is ContactDataPageView.ContactDataFieldItem &&
                            item.field.groupId != adapterDelegate.item.field.groupId
                    })

        // The item starts its group
        val firstOfGroup = adapterDelegate.adapterPosition == 0 ||
            adapter.items.getOrNull(adapterDelegate.adapterPosition - 1)
                .let { item ->
                    item is ContactDataPageView.ContactDataFieldItem &&
                        item.field.groupId != adapterDelegate.item.field.groupId
                }

        // The item ends its group
        val lastOfGroup = adapterDelegate.adapterPosition == adapter.items.size - 1 ||
            adapter.items.getOrNull(adapterDelegate.adapterPosition + 1)
                .let { item ->
                    item is ContactDataPageView.ContactDataFieldItem &&
                        item.field.groupId != adapterDelegate.item.field.groupId
                }

        // A single-row group also counts as top and bottom, so singleInGroup must be checked first.
        val fieldBackground = when {
            // In the example above the row takes the bottom-rounded background.
            singleInGroup -> R.drawable.background_rounded_full_bordered
            firstOfGroup -> R.drawable.background_rounded_top_bordered
            lastOfGroup -> R.drawable.background_rounded_botom_bordered
            else -> R.drawable.background_sides_bordered
        }
        // The background is set again on every bind because view holders are reused across rows
        // with different positions.
        adapterDelegate.itemView.background = ContextCompat.getDrawable(
            adapterDelegate.context, fieldBackground
        )

        // INVISIBLE keeps the icon's space, so values stay aligned under the group's first row.
        iconFieldType.visibility = if (!singleInGroup && !firstOfGroup) View.INVISIBLE else View.VISIBLE
        adapterDelegate.item.field.showGroupLogo
            .let {
                // A null groupLogoId is replaced by an empty string before the lookup, and a
                // failed lookup gives a null drawable that clears the icon.
                if (it) {
                    (adapterDelegate.item.field.groupLogoId ?: "")
                        .let(recyclerView::getCustomFieldLogoResourceId)
                        ?.let { ContextCompat.getDrawable(adapterDelegate.context, it) }
                } else {
                    // With no group name the icon is cleared, so a reused holder does not keep an
                    // old image.
                    adapterDelegate.item.field.groupName
                        ?.let { adapterDelegate.context.getDataFieldIcon(it) }
                }
            }
            .let(iconFieldType::setImageDrawable)

        textFieldTitle.text = adapterDelegate.item.field.groupName?.capitalizeFirst()
        // The title follows the same first-row condition as the icon.
        textFieldTitle.visibility(singleInGroup || firstOfGroup)

        textFieldValue.text = adapterDelegate.item.field.name.capitalizeFirst()
        // Only the first stored value counts; String?.toBoolean is true only for "true" ignoring
        // case, so null, no values or any other text shows the unchecked box.
        adapterDelegate.item.field.value?.firstOrNull()
            .toBoolean()
            .let {
                when {
                    it -> ContextCompat.getDrawable(
                        adapterDelegate.context, R.drawable.ic_checkbox_checked
                    )
                    else -> ContextCompat.getDrawable(
                        adapterDelegate.context, R.drawable.ic_checkbox_unchecked
                    )
                }
            }
            .let(checkedFieldType::setImageDrawable)

        // Taken together, the divider is drawn only when the next item is a ContactDataFieldItem
        // in the same group with a different fieldKind, and this field is not in the contact info
        // group.
        val hideDivider = singleInGroup ||
            lastOfGroup || adapterDelegate.item.field.isContactInfoGroup() ||
            adapterDelegate.adapterPosition >= adapter.items.lastIndex ||
            adapter.items.getOrNull(adapterDelegate.adapterPosition + 1)
                .let { item ->
                    item !is ContactDataPageView.ContactDataFieldItem ||
                        item.field.fieldType.fieldKind == adapterDelegate.item.field.fieldType.fieldKind
                }

        viewValueDivider.background = when {
            // Clearing to null on every bind stops a divider from staying on a reused holder.
            hideDivider -> null
            else -> ContextCompat.getDrawable(adapterDelegate.context, R.drawable.background_vertical_separator_bottom)
        }
    }
}
