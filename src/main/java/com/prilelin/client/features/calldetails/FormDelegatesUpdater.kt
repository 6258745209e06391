/*
 * Rebuilds the form adapter's row delegates from a call details view model and then refreshes the
 * list. Each delegate is created here, passed through the matching configure method on
 * CallDetailsView, and added in a fixed order. Name, due date and assigned-to are always added;
 * description, related contacts, phone, tags and deals are added only when the model holds data
 * for them. The RecyclerView only supplies the context used to load icons and strings.
 */
package com.prilelin.client.features.calldetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate

/**
 * Updates delegates in [formAdapter] to display all fields specified in view model.
 */
internal class FormDelegatesUpdater(
    private val formAdapter: FormAdapter,
    private val detailsView: CallDetailsView,
    private val recyclerView: RecyclerView)
        : (CallDetailsView.ViewModel) -> Unit {
    /**
     * Each icon is resolved again through ContextCompat.getDrawable from the RecyclerView's
     * context every time this runs.
     */
    override fun invoke(model: CallDetailsView.ViewModel) {
        with(formAdapter) {
            // Clearing first makes each call rebuild the whole list; without it, delegates from
            // earlier models would pile up and repeat.
            clearDelegates()
            // Name, due date and assigned-to rows are added for every model, whatever it holds;
            // the order of addDelegate calls sets the row order.
            addDelegate(detailsView.configureNameItem(
                TextItemDelegate(
                    valueTextSize = 32,
                    endIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_star_grey)
                )))
            addDelegate(detailsView.configureDueDateItem(
                TextItemDelegate(
                    startIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_calendar_grey
                    )
                )))
            addDelegate(detailsView.configureAssignedToItem(
                UserItemDelegate(
                    startIcon = ContextCompat.getDrawable(recyclerView.context,
                        R.drawable.ic_contact_grey),
                    label = recyclerView.context.getString(R.string.assigned_to)
                )))
            // takeIf on the adapter returns it or null, so the ?.let adds the description row only
            // when the description has text.
            takeIf { model.description.isNotEmpty() }?.let {
                addDelegate(detailsView.configureDescriptionItem(
                    TextItemDelegate(
                        valueTextSize = 14,
                        valueTextColor = R.color.cpv_text_label,
                        startIcon = ContextCompat.getDrawable(recyclerView.context,
                            R.drawable.ic_note_grey)
                    )))
            }
            takeIf { model.relatedContacts.isNotEmpty() }?.let {
                addDelegate(detailsView.configureRelatedContactsItem(
                    ContactsItemDelegate(
                        ContextCompat.getDrawable(recyclerView.context,
                            R.drawable.ic_contacts_grey),
                        true
                    )))
            }
            takeIf { model.phoneNumber.isNotEmpty() }?.let {
                addDelegate(detailsView.configurePhoneItem(
                    TextItemDelegate(
                        startIcon = ContextCompat.getDrawable(recyclerView.context,
                            R.drawable.ic_call_grey)
                    )))
            }
            takeIf { model.tags.isNotEmpty() }?.let {
                addDelegate(detailsView.configureTagsItem(
                    TagsItemDelegate(
                        startIcon = ContextCompat.getDrawable(recyclerView.context,
                            R.drawable.ic_tag_grey),
                        backgroundColor = R.color.cpv_background_tag,
                        textColor = R.color.cpv_text_tag
                    )
                ))
            }
            // The deals row appears if either deals or newDeals has items; for example, empty
            // deals with one new deal still shows it.
            takeIf { model.deals.isNotEmpty() || model.newDeals.isNotEmpty() }?.let {
                addDelegate(detailsView.configureDealsItem(
                    DealsItemDelegate(
                        startIcon = ContextCompat.getDrawable(recyclerView.context,
                            R.drawable.ic_deal_grey),
                        backgroundColor = R.color.cpv_background_deal,
                        textColor = R.color.cpv_text_deal
                    )
                ))
            }
            // The whole set is notified because rows may have been added or dropped, and no
            // per-item change is tracked here.
            notifyDataSetChanged()
        }
    }
}
