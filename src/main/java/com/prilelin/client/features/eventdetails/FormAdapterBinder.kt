/*
 * Rebuilds the event details form list from a view model: on each bind it clears the adapter's
 * delegates, re-adds the row delegates whose data is present, and asks the adapter to redraw. Each
 * row delegate comes from one of the view's configure methods, with its own text size, colour and
 * icon, and is then shared across binds. Name and date rows are always added, while the other rows
 * depend on the view model.
 */
package com.prilelin.client.features.eventdetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate

internal class FormAdapterBinder(private val adapter: FormAdapter,
                                 private val view: EventDetailsView,
                                 private val recyclerView: RecyclerView) : (EventDetailsView.ViewModel) -> Unit {
    // Each row is configured once, on first use, and reused by later binds, so a rebind adds no
    // second set of its state subscriptions.
    private val name by lazy { view.configureNameItem(TextItemDelegate(valueTextSize = 32), recyclerView.context) }
    private val date by lazy {
        view.configureScheduleDateItem(TextItemDelegate(
                startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                        .ic_calendar_grey)), recyclerView.context)
    }
    private val description by lazy {
        view.configureDescriptionItem(TextItemDelegate(
                valueTextSize = 14,
                valueTextColor = R.color.cpv_text_label,
                startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                        .ic_note_grey),
                handleLinks = true))
    }
    private val created by lazy {
        view.configureCreatedItem(TextItemDelegate(
                valueTextSize = 14,
                valueTextColor = R.color.cpv_text_label,
                emptyStartIcon = true), recyclerView.context)
    }
    private val dealsDelegate by lazy {
        view.configureDealsItem(DealsItemDelegate(
                startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                        .ic_deal_grey),
                backgroundColor = R.color.cpv_background_deal,
                textColor = R.color.cpv_text_deal))
    }
    private val locationDelegate by lazy {
        view.configureLocationItem(TextItemDelegate(
                startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                        .ic_location_grey)))
    }

    override fun invoke(viewModel: EventDetailsView.ViewModel) {
        // Clearing first keeps the row order fixed (name, date, description, created, deals,
        // location) and drops rows whose data has since gone empty.
        adapter.clearDelegates()
        adapter.addDelegate(name)
        adapter.addDelegate(date)
        if (viewModel.description.isNotEmpty()) {
            adapter.addDelegate(description)
        }
        // Either field is enough: an owner with an empty createdDateTime still adds the created
        // row.
        if (viewModel.owner != null || viewModel.createdDateTime.isNotEmpty()) {
            adapter.addDelegate(created)
        }
        // Existing and new deals share a single deals row.
        if (viewModel.deals.isNotEmpty() || viewModel.newDeals.isNotEmpty()) {
            adapter.addDelegate(dealsDelegate)
        }
        if (viewModel.location.isNotEmpty()) {
            adapter.addDelegate(locationDelegate)
        }
        // A full refresh is used because the set and order of delegates may have changed.
        adapter.notifyDataSetChanged()
    }

}
