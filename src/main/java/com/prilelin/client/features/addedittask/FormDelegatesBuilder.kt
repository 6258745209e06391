/*
 * Rebuilds the task form's rows from a view model. It clears the adapter and builds one delegate
 * per row, taking strings and icons from the RecyclerView's context. Each delegate goes through
 * the matching configure method on AddEditTaskView, the returned delegate is added, and the
 * adapter is then told to redraw. Rows appear in the order of the addDelegate calls, and the
 * date-time picker row is present only when the due date type is SpecificDateTime.
 */
package com.prilelin.client.features.addedittask

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableDateTimeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.domain.entities.DueDateType

internal class FormDelegatesBuilder(
    private val adapter: FormAdapter,
    private val view: AddEditTaskView,
    private val recyclerView: RecyclerView
) : Function1<AddEditTaskView.ViewModel, Unit> {
    override fun invoke(it: AddEditTaskView.ViewModel) {
        // Clearing first means each call starts from an empty list, so repeated builds do not
        // stack duplicate rows.
        adapter.clearDelegates()

        val context = recyclerView.context
        adapter.addDelegate(view.configureNameItem(
            EditableItemDelegate(
                hintText = context.getString(R.string.task_name),
                startIcon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_checkbox_unchecked
                )
            ), context
        ))
        adapter.addDelegate(view.configureAssignedToItem(
            ChoosableItemDelegate(
                context.getString(R.string.assigned_to),
                ContextCompat.getDrawable(context, R.drawable.ic_contact_grey),
                hintText = context.getString(R.string.assigned_to)
            )
        ))

        // This row gets a trailing arrow drawable, as do the related contacts, deals and tags
        // rows, while the name and assigned-to rows do not.
        adapter.addDelegate(view.configureDueDateTypeItem(
            ChoosableItemDelegate(
                context.getString(R.string.due_date),
                ContextCompat.getDrawable(context, R.drawable.ic_calendar_grey),
                ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.due_date)
            ), context
        ))

        // The picker row sits between the due date type row and the description row. For any other
        // type it is left out, so every later row moves up one position.
        if (it.dueDateType == DueDateType.SpecificDateTime) {
            adapter.addDelegate(view.configureDueDateItem(
                ChoosableDateTimeItemDelegate(emptyStartIcon = true), context
            ))
        }

        adapter.addDelegate(
            view.configureDescriptionItem(
                EditableItemDelegate(
                    label = context.getString(R.string.description),
                    hintText = context.getString(R.string.description),
                    startIcon = ContextCompat.getDrawable(context, R.drawable.ic_note_grey)
                )
            )
        )
        adapter.addDelegate(view.configureRelatedContactsItem(
            ChoosableItemDelegate(
                context.getString(R.string.related_contacts),
                ContextCompat.getDrawable(context, R.drawable.ic_contacts_grey),
                ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.add_related_contacts)
            )
        ))
        // Deals and tags both use TagsItemDelegate and differ only in icon, hint string and the
        // background and text color resource ids.
        adapter.addDelegate(view.configureDealsItem(
            TagsItemDelegate(
                ContextCompat.getDrawable(context, R.drawable.ic_deal_grey),
                ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                context.getString(R.string.add_deals), R.color.cpv_background_deal, R.color.cpv_text_deal
            )
        ))
        adapter.addDelegate(view.configureTagsItem(
            TagsItemDelegate(
                ContextCompat.getDrawable(context, R.drawable.ic_tag_grey),
                ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                context.getString(R.string.add_tags), R.color.cpv_background_tag, R.color.cpv_text_tag
            )
        ))

        // A full refresh follows the rebuild because the number of rows may differ from the
        // previous build.
        adapter.notifyDataSetChanged()
    }
}
