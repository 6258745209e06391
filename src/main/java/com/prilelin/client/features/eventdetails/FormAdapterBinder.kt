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
    override fun invoke(viewModel: EventDetailsView.ViewModel) {
        // Clearing first keeps repeated binds from stacking duplicate rows.
        adapter.clearDelegates()
        // Name and date rows are always added. The optional rows follow in a fixed order:
        // description, created, deals, location.
        val name = TextItemDelegate(valueTextSize = 32)
        adapter.addDelegate(view.configureNameItem(name, recyclerView.context))
        val date = TextItemDelegate(
                startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                        .ic_calendar_grey))
        adapter.addDelegate(view.configureScheduleDateItem(date, recyclerView.context))
        if (viewModel.description.isNotEmpty()) {
            val description = TextItemDelegate(
                    valueTextSize = 14,
                    valueTextColor = R.color.cpv_text_label,
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                            .ic_note_grey),
                    handleLinks = true)
            adapter.addDelegate(view.configureDescriptionItem(description))
        }
        // The created row appears if either the owner or the creation time is present.
        if (viewModel.owner != null || viewModel.createdDateTime.isNotEmpty()) {
            val created = TextItemDelegate(
                    valueTextSize = 14,
                    valueTextColor = R.color.cpv_text_label,
                    emptyStartIcon = true)
            adapter.addDelegate(view.configureCreatedItem(created, recyclerView.context))
        }
        // Shown when there are existing or newly added deals.
        if (viewModel.deals.isNotEmpty() || viewModel.newDeals.isNotEmpty()) {
            val dealsDelegate = DealsItemDelegate(
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                            .ic_deal_grey),
                    backgroundColor = R.color.cpv_background_deal,
                    textColor = R.color.cpv_text_deal)
            adapter.addDelegate(view.configureDealsItem(dealsDelegate))
        }
        if (viewModel.location.isNotEmpty()) {
            val locationDelegate = TextItemDelegate(
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable
                            .ic_location_grey))
            adapter.addDelegate(view.configureLocationItem(locationDelegate))
        }
        // A full refresh is needed because the whole delegate list was rebuilt.
        adapter.notifyDataSetChanged()
    }

}
