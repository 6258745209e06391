/*
 * Draws a date-type deal field row on each bind: it picks a bordered background from the row's
 * place within its group, builds the label, and fills separate date and time texts from the
 * field's formatted value. As in the choice binder, grouping comes from comparing groupId with
 * neighbouring adapter items. The time part is hidden when the field's presentation asks to ignore
 * time.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DateFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DealDataFieldItem
import com.prilelin.client.domain.entities.formattedValue

internal class DateFieldBinder(private val holder: AdapterDelegateViewHolder<DateFieldItem>,
                               private val adapter: HeterogeneousAdapter,
                               private val labelView: TextView,
                               private val dateValueView: TextView,
                               private val timeValueView: TextView,
                               private val timeDividerView: View)
    : (List<Any>) -> Unit
{
    // The payload list is not read; every bind redraws the whole row.
    override fun invoke(it: List<Any>)
    {
        // Both ends of the group are required: true at position 0 or after a different-group item,
        // and also at the last position or before one.
        val isFull: Boolean = holder.adapterPosition.let { position ->
            // First item of its group and last item of its group?
            (
                position == 0 ||
                adapter.items.getOrNull(position - 1)
                    .takeIf { it is DealDataFieldItem }
                    ?.let { (it as DealDataFieldItem).field.groupId != holder.item.field.groupId }?: false
            ) && (
                position == adapter.items.size - 1 ||
                (adapter.items.getOrNull(position + 1) as? DealDataFieldItem)
                    ?.let { it.field.groupId != holder.item.field.groupId }?: false
            )
        }
        val isTop: Boolean =
            holder.adapterPosition.let { position ->
                // First item?
                if (position == 0) true
                else adapter.items.getOrNull(position - 1)
                    .takeIf { it is DealDataFieldItem }
                    ?.let { (it as DealDataFieldItem).field.groupId != holder.item.field.groupId }?: false
            }
        val isBottom: Boolean =
            holder.adapterPosition.let { position ->
                // Last item?
                if (position == adapter.items.size - 1) true
                else (adapter.items.getOrNull(position + 1) as? DealDataFieldItem)
                    ?.let { it.field.groupId != holder.item.field.groupId }?: false
            }

        // Backgrounds
        holder.itemView.background = ContextCompat.getDrawable(holder.context,
            when (true)
            {
                // Checked first because a full row is also top and bottom; a row that is neither
                // gets only side borders.
                isFull -> R.drawable.background_rounded_full_bordered
                isTop -> R.drawable.background_rounded_top_bordered
                isBottom -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // Modifier "due" and field name "date" yield "Due Date"; a null or empty modifier is
        // skipped.
        labelView.text = StringBuilder().apply {
            holder.item.field.modifier
                .takeIf { it?.isNotEmpty() == true }
                ?.let { modifier -> modifier + " " }
                ?.let { modifier ->
                    @Suppress("DEPRECATION")
                    append(modifier.capitalize())
                }

            @Suppress("DEPRECATION")
            append(holder.item.field.fieldName.capitalize())
        }.toString()
        // When formatDate yields null, the date string resource is shown as a placeholder; the
        // time text below does the same with the time resource.
        dateValueView.text = formatDate(holder.item.field.formattedValue)?: holder.context.getString(R.string.date)
        timeValueView.text = formatTime(holder.item.field.formattedValue)?: timeValueView.context.getString(R.string.time)
        // Both branches set visibility because holders are recycled: a row reused after an
        // ignoreTime field must show the time again. A null presentation counts as showing time.
        holder.item.field.presentation.let {
            if (it?.ignoreTime == true)
            {
                // INVISIBLE rather than GONE keeps the space the time views take, so the row's
                // layout does not shift.
                timeValueView.visibility = View.INVISIBLE
                timeDividerView.visibility = View.INVISIBLE
            }
            else
            {
                timeValueView.visibility = View.VISIBLE
                timeDividerView.visibility = View.VISIBLE
            }
        }
    }
}
