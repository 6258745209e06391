/*
 * Rebuilds the deal details form list from a view model. Each call clears the adapter's delegates,
 * then re-adds rows in a fixed order: name, due date, assigned to, an optional description, deal
 * details and optional related contacts. It then refreshes the whole list. Each row delegate is
 * built from the recycler view's context and handed to the deal details view to configure. Only
 * the description and related contacts rows depend on the model; the other four rows are always
 * shown.
 */
package com.prilelin.client.features.dealdetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate

internal class FormBinder(
    private val formAdapter: FormAdapter,
    private val dealDetailsView: DealDetailsView,
    private val recyclerView: RecyclerView
) : Function1<DealDetailsView.ViewModel, Unit> {

    // Each row is configured once, on first use, and reused by later calls, so a new model adds no
    // second set of its state subscriptions.
    private val nameItem by lazy { dealDetailsView.configureNameItem(TextItemDelegate(32)) }
    /**
     * The due date and deal details configurators also take the context, passed alongside the
     * delegate that is the receiver inside with.
     */
    private val dueDateItem by lazy {
        with(
                TextItemDelegate(
                        startIcon = ContextCompat.getDrawable(
                                recyclerView.context,
                                R.drawable.ic_calendar_grey
                        )
                )
        ) {
            dealDetailsView.configureDueDateItem(this, recyclerView.context)
        }
    }
    private val assignedToItem by lazy {
        dealDetailsView.configureAssignedToItem(
                UserItemDelegate(
                        startIcon = ContextCompat.getDrawable(
                                recyclerView.context,
                                R.drawable.ic_contact_grey
                        ),
                        label = recyclerView.context.getString(
                                R.string.assigned_to
                        )
                )
        )
    }
    /**
     * The description row sets its value text size to 14, while the other text rows keep the
     * delegate's default.
     */
    private val descriptionItem by lazy {
        dealDetailsView.configureDescriptionItem(
                TextItemDelegate(
                        valueTextSize = 14,
                        startIcon = ContextCompat.getDrawable(
                                recyclerView.context,
                                R.drawable.ic_note_grey
                            )
                )
        )
    }
    private val dealDetailsItem by lazy {
        with(
                TextItemDelegate(
                        startIcon = ContextCompat.getDrawable(
                                recyclerView.context,
                                R.drawable.ic_deal_grey
                        )
                )
        ) {
            dealDetailsView.configureDealDetailsItem(
                    this,
                    recyclerView.context
            )
        }
    }
    private val relatedContactsItem by lazy {
        dealDetailsView.configureRelatedContactsItem(
                ContactsItemDelegate(
                        startIcon = ContextCompat.getDrawable(
                                recyclerView.context,
                                R.drawable.ic_contacts_grey
                        )
                )
        )
    }

    /**
     * The model is read only to decide whether the two optional rows appear; row contents come
     * from the configured delegates.
     */
    override fun invoke(model: DealDetailsView.ViewModel) {
        // Clearing first stops rows from piling up across calls; without it, each new model would
        // append another copy of every row.
        formAdapter.clearDelegates()

        formAdapter.addDelegate(nameItem)
        formAdapter.addDelegate(dueDateItem)

        //add "Assigned to" label
        formAdapter.addDelegate(assignedToItem)

        // An empty description drops the row, so a model with no description and two related
        // contacts lists name, due date, assigned to, deal details and related contacts.
        if (!model.description.isEmpty()) {
            formAdapter.addDelegate(descriptionItem)
        }

        formAdapter.addDelegate(dealDetailsItem)

        // With no related contacts, deal details is the last row.
        if (model.relatedContacts.isNotEmpty()) {
            formAdapter.addDelegate(relatedContactsItem)
        }

        // A full refresh is used because rows can appear or vanish in the middle of the list
        // between calls.
        formAdapter.notifyDataSetChanged()
    }
}
