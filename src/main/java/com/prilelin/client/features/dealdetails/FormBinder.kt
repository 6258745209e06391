package com.prilelin.client.features.dealdetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate

/**
 * Rebuilds the whole form from a ViewModel. The order of the addDelegate calls is the order of the
 * rows on screen.
 */
internal class FormBinder(
    private val formAdapter: FormAdapter,
    private val dealDetailsView: DealDetailsView,
    private val recyclerView: RecyclerView
) : Function1<DealDetailsView.ViewModel, Unit> {

    override fun invoke(model: DealDetailsView.ViewModel) {
        // Delegates are cleared first so each call starts empty. Without this, every new model
        // would append a second copy of every row.
        formAdapter.clearDelegates()

        formAdapter.addDelegate(
                dealDetailsView.configureNameItem(TextItemDelegate(32))
        )
        formAdapter.addDelegate(
                with(
                        TextItemDelegate(
                                startIcon = ContextCompat.getDrawable(
                                        recyclerView.context,
                                        R.drawable.ic_calendar_grey
                                )
                        )
                ) {
                    // Needs the context to format or resolve the due-date row, so it is configured
                    // inside the with block.
                    dealDetailsView.configureDueDateItem(this, recyclerView.context)
                }
        )

        //add "Assigned to" label
        formAdapter.addDelegate(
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
        )

        // The description row is left out entirely when the text is empty, rather than shown
        // blank. The list therefore shifts by one row depending on this field.
        if (!model.description.isEmpty()) {
            formAdapter.addDelegate(
                    dealDetailsView.configureDescriptionItem(
                            TextItemDelegate(
                                    valueTextSize = 14,
                                    startIcon = ContextCompat.getDrawable(
                                            recyclerView.context,
                                            R.drawable.ic_note_grey
                                        )
                            )
                    )
            )
        }

        // The deal-details row is always present, after the optional description and before the
        // optional contacts.
        formAdapter.addDelegate(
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
        )

        // The related-contacts row only exists when at least one contact is present. An empty list
        // adds no row.
        if (model.relatedContacts.isNotEmpty()) {
            formAdapter.addDelegate(
                    dealDetailsView.configureRelatedContactsItem(
                            ContactsItemDelegate(
                                    startIcon = ContextCompat.getDrawable(
                                            recyclerView.context,
                                            R.drawable.ic_contacts_grey
                                    )
                            )
                    )
            )
        }

        // Called last, after all delegates are in place. A full refresh is needed because the
        // number and kind of rows can change between calls.
        formAdapter.notifyDataSetChanged()
    }
}
