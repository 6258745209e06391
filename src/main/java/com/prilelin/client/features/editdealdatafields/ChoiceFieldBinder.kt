/*
 * Draws one choice-type deal field row on each bind: it finds where the row sits within its run of
 * same-group fields, picks a matching bordered background, and fills the label and value texts.
 * Grouping comes only from comparing groupId with the neighbouring items in the adapter's shared
 * list, so no state is kept between binds.
 */
package com.prilelin.client.features.editdealdatafields

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.ChoiceFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DealDataFieldItem
import com.prilelin.client.domain.entities.formattedValue

/**
 * Made once per holder by ChoiceFieldDelegate; the views it holds are reused for every item the
 * holder later shows.
 */
internal class ChoiceFieldBinder(private val holder: AdapterDelegateViewHolder<ChoiceFieldItem>,
                                 private val adapter: HeterogeneousAdapter,
                                 private val labelView: TextView,
                                 private val valueView: TextView)
    : (List<Any>) -> Unit
{
    override fun invoke(it: List<Any>)
    {
        // True only when the row both starts and ends its group; a neighbour that is missing or
        // not a DealDataFieldItem makes that side false unless the row is at the list's edge.
        val isFull: Boolean =
            holder.adapterPosition.let { position ->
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
                // Order matters because a full row also passes isTop and isBottom; e.g. for groups
                // [A1, B1, C2], A gets the top drawable, B the bottom one and C, last and alone in
                // its group, the full one.
                isFull -> R.drawable.background_rounded_full_bordered
                isTop -> R.drawable.background_rounded_top_bordered
                isBottom -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // The label is an optional modifier plus the field name, each with only its first
        // character upper-cased; modifier "new" and name "phone" give "New Phone", and a null or
        // empty modifier adds nothing.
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

        // An empty formatted value shows the please_select prompt instead of a blank.
        valueView.text = holder.item.field.formattedValue.takeIf { it.isNotEmpty() }
            ?: holder.getString(R.string.please_select)
    }
}
