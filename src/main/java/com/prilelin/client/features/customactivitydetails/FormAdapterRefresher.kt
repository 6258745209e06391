/*
 * Rebuilds the details form from a view model state: it drops every existing row delegate, re-adds
 * rows in a fixed order and then tells the adapter its whole data set changed. Name, due date and
 * assigned-to rows are always added; description, related contacts, tags and related deals rows
 * appear only when their data is non-empty. Each delegate is built with icons and colors from
 * common resources and passed to the details view's matching configure method, whose return value
 * is what gets added. Row order on screen follows the order of the addDelegate calls.
 */
package com.prilelin.client.features.customactivitydetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate

internal class FormAdapterRefresher(
    private val formAdapter: FormAdapter,
    private val activityView: CustomActivityDetailsView,
    private val recycler: RecyclerView
) : (CustomActivityDetailsView.ViewModel) -> Unit {
    override fun invoke(formState: CustomActivityDetailsView.ViewModel) {
        // Clearing first keeps rows from piling up across calls; without it, each refresh would
        // append another copy of every row.
        formAdapter.clearDelegates()
        //name row
        formAdapter.addDelegate(
            activityView.configureNameItem(
                TextItemDelegate(
                    valueTextSize = 32,
                    startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_checkbox_unchecked),
                    endIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_star_grey)
                )
            )
        )
        //due date row
        formAdapter.addDelegate(
            activityView.configureDueDateItem(
                TextItemDelegate(
                    startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_calendar_grey)
                ),
                recycler.context
            )
        )

        //assigned to row
        formAdapter.addDelegate(
            activityView.configureAssignedToItem(
                UserItemDelegate(
                    startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_contact_grey),
                    label = recycler.context.getString(R.string.assigned_to)
                )
            )
        )

        //description row
        if (formState.description.isNotEmpty()) {
            // Added only for a non-empty description; it uses smaller value text, a label text
            // color and a show more/less action.
            formAdapter.addDelegate(
                activityView.configureDescriptionItem(
                    TextItemDelegate(
                        valueTextSize = 14,
                        valueTextColor = R.color.cpv_text_label,
                        startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_note_grey),
                        hasShowMoreLessAction = true
                    )
                )
            )
        }
        // contacts row
        if (formState.relatedContacts.isNotEmpty()) {
            // With an empty contact list this row is skipped, so the next present row moves up
            // directly after the previous one.
            formAdapter.addDelegate(
                activityView.configureRelatedContactsItem(
                    ContactsItemDelegate(
                        startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_contacts_grey)
                    )
                )
            )
        }
        //tags row
        if (formState.tags.isNotEmpty()) {
            // Added only when the state has at least one tag, with tag-specific background and
            // text colors.
            formAdapter.addDelegate(
                activityView.configureTagsItem(
                    TagsItemDelegate(
                        startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_tag_grey),
                        backgroundColor = R.color.cpv_background_tag,
                        textColor = R.color.cpv_text_tag
                    )
                )
            )
        }
        //related deals
        if (formState.relatedDeals.isNotEmpty() || formState.relatedNewDeals.isNotEmpty()) {
            // Shown if either the existing or the new deal list has entries; for example, zero
            // related deals and one new deal still adds the row.
            formAdapter.addDelegate(
                activityView.configureRelatedDealsItem(
                    DealsItemDelegate(
                        startIcon = ContextCompat.getDrawable(recycler.context, R.drawable.ic_deal_grey),
                        backgroundColor = R.color.cpv_background_deal,
                        textColor = R.color.cpv_text_deal
                    )
                )
            )
        }
        // The adapter is notified once after all delegates are in place, redrawing the whole list
        // rather than individual rows.
        formAdapter.notifyDataSetChanged()
    }
}
