/*
 * Rebuilds the task form's row delegates from a view model and then tells the adapter to redraw.
 * Name, due date and assigned-to rows are always added, in that order; description, related
 * contacts, tags and deals rows follow only when their data is non-empty. Each delegate is created
 * with its icon and styling, then passed through a configure method on TaskDetailsView, and that
 * method's return value is what gets added to the adapter.
 */
package com.prilelin.client.features.taskdetails

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ContactsItemDelegate
import com.prilelin.client.common.platform.form.delegates.DealsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.form.delegates.TextItemDelegate
import com.prilelin.client.common.platform.form.delegates.UserItemDelegate

class FormDelegatesUpdater(
    private val formAdapter: FormAdapter,
    private val taskDetailsView: TaskDetailsView,
    private val recyclerView: RecyclerView
) : (TaskDetailsView.ViewModel) -> Unit {
    override fun invoke(state: TaskDetailsView.ViewModel) {
        // Removing the previous delegates first keeps repeated calls from stacking duplicate rows.
        formAdapter.clearDelegates()

        // Drawables are resolved from the RecyclerView's context; ContextCompat.getDrawable
        // returns a nullable Drawable, which goes straight into the delegate.
        val icCheckboxUnchecked = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_checkbox_unchecked)
        val icStarGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_star_grey)

        // The name row uses the largest value text size, 32, with a checkbox icon at the start and
        // a star at the end.
        formAdapter.addDelegate(TextItemDelegate(
            valueTextSize = 32,
            startIcon = icCheckboxUnchecked,
            endIcon = icStarGrey
        ).let(taskDetailsView::configureNameItem))

        val icCalendarGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_calendar_grey)
        // Unlike the other configure methods, the due date one also receives the context.
        formAdapter.addDelegate(
            TextItemDelegate(
                startIcon = icCalendarGrey
            ).let { taskDetailsView.configureDueDateItem(it, recyclerView.context) }
        )

        val icContactGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contact_grey)
        // The assigned-to label text is read from string resources through the same context.
        formAdapter.addDelegate(
            UserItemDelegate(
                startIcon = icContactGrey,
                label = recyclerView.context.getString(R.string.assigned_to)
            ).let(taskDetailsView::configureAssignedToItem)
        )
        // The remaining rows are shown only when they have content
        if (state.description.isNotEmpty()) {
            val icNoteGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_note_grey)
            formAdapter.addDelegate(
                TextItemDelegate(
                    valueTextSize = 14,
                    valueTextColor = R.color.cpv_text_label,
                    startIcon = icNoteGrey
                ).let(taskDetailsView::configureDescriptionItem)
            )
        }

        if (state.relatedContacts.isNotEmpty()) {
            val icContactsGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contacts_grey)
            formAdapter.addDelegate(
                ContactsItemDelegate(
                    startIcon = icContactsGrey
                ).let(taskDetailsView::configureRelatedContactsItem)
            )
        }

        if (state.tags.isNotEmpty()) {
            val icTagGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_tag_grey)
            formAdapter.addDelegate(
                TagsItemDelegate(
                    startIcon = icTagGrey,
                    backgroundColor = R.color.cpv_background_tag,
                    textColor = R.color.cpv_text_tag
                ).let(taskDetailsView::configureTagsItem)
            )
        }

        // The deals row appears if either existing or new deals are present; no deals but one new
        // deal still adds it.
        if (state.deals.isNotEmpty() || state.newDeals.isNotEmpty()) {
            val icDealGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_deal_grey)
            formAdapter.addDelegate(
                DealsItemDelegate(
                    startIcon = icDealGrey,
                    backgroundColor = R.color.cpv_background_deal,
                    textColor = R.color.cpv_text_deal
                ).let(taskDetailsView::configureDealsItem)
            )
        }
        // Without this full refresh the RecyclerView would keep showing the rows bound before the
        // delegates changed.
        formAdapter.notifyDataSetChanged()
    }
}
