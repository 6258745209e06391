/*
 * Renders one date field row of the contact data page each time it is invoked. It places the row
 * inside its group by comparing the groupId of its neighbours in the adapter's item list. That
 * placement chooses the bordered background, and the group icon and title show only on a group's
 * first row. It then builds the label from modifier and name and fills date and time text, using
 * placeholders when the value can't be formatted. The add and change-primary controls appear only
 * on the last row of a multi-value field.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.visibility
import android.content.getDataFieldIcon
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ContactDataFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.DateFieldItem
import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.formattedValue
import com.prilelin.client.domain.entities.showGroupLogo

internal class DateFieldDelegateBinder(
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.DateFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val iconFieldType: ImageView,
    private val groupLogoHost: RecyclerView,
    private val titleView: TextView,
    private val labelView: TextView,
    private val primaryLabelView: TextView,
    private val dateValueView: TextView,
    private val timeValueView: TextView,
    private val timeDividerView: View,
    private val addFieldView: TextView,
    private val changePrimaryView: TextView
) : (List<Any>) -> Unit {

    /**
     * isSolo needs both ends open. The row must be first in the list or follow a
     * ContactDataFieldItem of another group. It must also be last, or followed by something
     * outside its group. A preceding item of another type does not open the start, here or in
     * isTop.
     */
    override fun invoke(payloads: List<Any>) {
        // Neighbours are judged by groupId. An item after this one that is not a
        // ContactDataFieldItem ends the group.
        val pos = holder.adapterPosition

        // Single or Multiple / Top or Bottom view
        val isSolo =
            (pos == 0 ||
                (adapter.items.getOrNull(pos - 1) is ContactDataFieldItem &&
                    (adapter.items.getOrNull(pos - 1) as ContactDataFieldItem).field.groupId != holder.item.field.groupId)) &&
                (pos == adapter.items.size - 1 ||
                    (adapter.items.getOrNull(pos + 1) as? ContactDataFieldItem)?.field?.groupId != holder.item.field.groupId)
        // Example: with items A(g1), B(g1), C(g2), B at 1 has a same-group predecessor, so isTop
        // is false, and C differs, so isBottom is true. C at 2 gets isTop, isBottom and isSolo.
        val isTop =
            if (pos == 0) {
                true
            } else if (adapter.items.getOrNull(pos - 1) is ContactDataFieldItem) {
                (adapter.items.getOrNull(pos - 1) as ContactDataFieldItem).field.groupId != holder.item.field.groupId
            } else {
                false
            }
        val isBottom =
            if (pos == adapter.items.size - 1) {
                // The safe cast turns a next item of another type into null, which never equals
                // the groupId, so it closes the group.
                true
            } else (adapter.items.getOrNull(pos + 1) as? ContactDataFieldItem)?.field?.groupId != holder.item.field.groupId

        // Controls are shown on the last item of a multiple-value field
        val showControls =
            if (holder.item.field.multiples) {
                (adapter.items.getOrNull(holder.bindingAdapterPosition + 1) as? DateFieldItem)?.field?.name != holder.item.field.name ||
                    adapter.items.getOrNull(holder.bindingAdapterPosition + 1) !is DateFieldItem
            } else {
                // For multiples, the next item's field name is compared, not its group. Of two
                // consecutive DateFieldItems with the same name, only the second shows controls.
                false
            }

        // Bg
        holder.itemView.background = ContextCompat.getDrawable(holder.context,
            when {
                // isSolo is tested first because a solo row is also top and bottom.
                isSolo -> R.drawable.background_rounded_full_bordered
                isTop -> R.drawable.background_rounded_top_bordered
                isBottom -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // Icon
        iconFieldType.visibility = if (isSolo || isTop) {
            // INVISIBLE keeps the icon's space on lower rows so their content lines up, while the
            // title below uses GONE and collapses.
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        val groupIcon =
            if (holder.item.field.showGroupLogo) {
                // A null groupLogoId is looked up as an empty string, and an unresolved lookup
                // leaves the drawable null.
                groupLogoHost.getCustomFieldLogoResourceId(
                    holder.item.field.groupLogoId ?: ""
                )?.let {
                    ContextCompat.getDrawable(holder.context, it)
                }
            } else {
                holder.item.field.groupName?.let {
                    holder.context.getDataFieldIcon(it)
                }
            }
        // A null groupIcon is still set, which clears the icon a recycled view showed for its
        // previous item.
        iconFieldType.setImageDrawable(groupIcon)

        // Title
        titleView.text = holder.item.field.groupName?.capitalizeFirst()
        titleView.visibility = if (isSolo || isTop) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Value label
        val valueModifierLL =
            if (holder.item.field.modifier.isNullOrEmpty()) {
                // An empty modifier is treated as null, so no stray leading space reaches the
                // label.
                null
            } else {
                holder.item.field.modifier
            }
        // The label is the modifier plus a space, then the name, each passed through
        // capitalizeFirst on its own; with no modifier it is the name alone.
        labelView.text = StringBuilder()
            .apply {
                if (valueModifierLL != null) {
                    append(valueModifierLL.plus(" ").capitalizeFirst())
                }
            }
            .append(holder.item.field.name.capitalizeFirst())
            .toString()

        // Primary label
        primaryLabelView.visibility(
            (holder.item.field.primaryValue?.isNotEmpty() == true) && (holder.item.field.primaryValue == holder.item.field.value?.firstOrNull())
        )

        // Input
        dateValueView.isEnabled = holder.item.field.isEditable
        // When formatDate or formatTime returns null for formattedValue, the R.string.date or
        // R.string.time placeholder is shown instead.
        dateValueView.text =
            formatDate(holder.item.field.formattedValue)
                ?: holder.context.getString(R.string.date)
        timeValueView.text =
            formatTime(holder.item.field.formattedValue)
                ?: timeValueView.context.getString(R.string.time)

        // Time
        timeValueView.visibility =
            if (holder.item.field.presentation?.ignoreTime != true) {
                // Only an ignoreTime of exactly true hides the time, so a null presentation keeps
                // it visible, and INVISIBLE keeps the row's width.
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        // The divider follows the same rule, so it hides together with the time.
        timeDividerView.visibility =
            if (holder.item.field.presentation?.ignoreTime != true) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        // Include add view
        addFieldView.visibility(showControls)
        // Both controls share showControls, so they appear and hide together.
        changePrimaryView.visibility(showControls)
    }
}
