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
    /**
     * Rebuilds every row from scratch each time; the order of the addDelegate calls is the row
     * order on screen.
     */
    override fun invoke(state: TaskDetailsView.ViewModel) {
        // Clearing first keeps a rebuild from adding a second copy of each row.
        formAdapter.clearDelegates()

        // getDrawable may return null; the delegates are then built without that icon.
        val icCheckboxUnchecked = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_checkbox_unchecked)
        val icStarGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_star_grey)

        // The name, due date and assigned-to rows are always present, whatever the state holds.
        formAdapter.addDelegate(TextItemDelegate(
            textSize = 32,
            leftDrawable = icCheckboxUnchecked,
            rightDrawable = icStarGrey
        ).let(taskDetailsView::configureNameItem))

        val icCalendarGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_calendar_grey)
        formAdapter.addDelegate(
            TextItemDelegate(
                leftDrawable = icCalendarGrey
            ).let { taskDetailsView.configureDueDateItem(it, recyclerView.context) }
        )

        val icContactGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contact_grey)
        formAdapter.addDelegate(
            UserItemDelegate(
                leftDrawable = icContactGrey,
                initialTitle = recyclerView.context.getString(R.string.assigned_to)
            ).let(taskDetailsView::configureAssignedToItem)
        )
        // The remaining rows are shown only when they have content
        if (state.description.isNotEmpty()) {
            val icNoteGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_note_grey)
            formAdapter.addDelegate(
                TextItemDelegate(
                    textSize = 14,
                    textColor = R.color.cpv_text_label,
                    leftDrawable = icNoteGrey,
                    addBorder = true,
                    isEditable = true
                ).let(taskDetailsView::configureDescriptionItem)
            )
        }

        if (state.relatedContacts.isNotEmpty()) {
            val icContactsGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contacts_grey)
            formAdapter.addDelegate(
                ContactsItemDelegate(
                    drawable = icContactsGrey,
                    withAdd = true
                ).let(taskDetailsView::configureRelatedContactsItem)
            )
        }

        if (state.tags.isNotEmpty()) {
            val icTagGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_tag_grey)
            formAdapter.addDelegate(
                TagsItemDelegate(
                    drawable = icTagGrey,
                    tagBackgroundColor = R.color.cpv_background_tag,
                    tagTextColor = R.color.cpv_text_tag,
                    withAdd = true
                ).let(taskDetailsView::configureTagsItem)
            )
        }

        // One deals row serves both saved and new deals, so either list being non-empty is enough
        // to show it.
        if (state.deals.isNotEmpty() || state.newDeals.isNotEmpty()) {
            val icDealGrey = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_deal_grey)
            formAdapter.addDelegate(
                DealsItemDelegate(
                    drawable = icDealGrey,
                    dealBackgroundColor = R.color.cpv_background_deal,
                    dealTextColor = R.color.cpv_text_deal,
                    withAdd = true
                ).let(taskDetailsView::configureDealsItem)
            )
        }
        // The whole delegate set was replaced, so the adapter is told that all of its data changed
        // instead of being given item-level updates.
        formAdapter.notifyDataSetChanged()
    }
}
