/*
 * Rebuilds the screen's form from a view model each time it is invoked. It first empties the form
 * adapter. It then asks the screen view to configure one delegate per field in a fixed sequence:
 * name, activity type, assignee, due-date type, an optional exact due date, description, related
 * contacts, related deals and tags. Each delegate is created here with labels, hints and icons
 * taken from the recycler view's context, and whatever the view's configure method returns is what
 * gets added. After the last delegate it tells the adapter that the whole data set changed.
 */
package com.prilelin.client.features.addeditcustomactvity

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableDateTimeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.domain.entities.DueDateType

/**
 * Holds three things: the adapter, the screen view that configures each row, and the recycler view
 * whose context supplies strings and drawables. Being a (ViewModel) -> Unit, it can be passed
 * directly wherever a model consumer function is expected.
 */
class FormDelegatesBinder(
    private val formAdapter: FormAdapter,
    private val screenView: AddEditCustomActivityView,
    private val recyclerView: RecyclerView
) : (AddEditCustomActivityView.ViewModel) -> Unit {

    override fun invoke(model: AddEditCustomActivityView.ViewModel) {
        // Clearing first makes each call rebuild the list from scratch rather than add to the rows
        // from a previous model.
        formAdapter.clearDelegates()

        // The name row caps input at 32 characters and requests focus, the only row here that does
        // either.
        formAdapter.addDelegate(
            screenView.configureNameItem(
                item = EditableItemDelegate(
                    hintText = recyclerView.context.getString(R.string.activity_name),
                    maxLength = 32,
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_checkbox_unchecked),
                    requestFocus = true
                ),
                context = recyclerView.context
            )
        )

        // Activity type is the one row whose configure method receives the recycler view itself
        // rather than just its context.
        formAdapter.addDelegate(
            screenView.configureCustomActivityTypeItem(
                item = ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.activity_type),
                    hintText = recyclerView.context.getString(R.string.activity_type)
                ),
                recyclerView
            )
        )

        formAdapter.addDelegate(
            screenView.configureAssignedToItem(
                item = ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.assigned_to),
                    hintText = recyclerView.context.getString(R.string.assigned_to),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contact_grey)
                )
            )
        )

        // The due-date type row is added just before the optional exact-date row, so that row
        // follows it directly when present.
        formAdapter.addDelegate(
            screenView.configureDueDateTypeItem(
                item = ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.due_date),
                    hintText = recyclerView.context.getString(R.string.due_date),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_calendar_grey),
                    endIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    )
                ),
                context = recyclerView.context
            )
        )

        // Only a SpecificDateTime due-date type adds the date-time row, because takeIf yields null
        // for any other value and apply is then skipped. With SpecificDateTime nine delegates are
        // added; otherwise eight are added.
        model.dueDateType.takeIf { it == DueDateType.SpecificDateTime }?.apply {
            formAdapter.addDelegate(
                screenView.configureDueDateItem(
                    item = ChoosableDateTimeItemDelegate(
                        emptyStartIcon = true
                    ),
                    context = recyclerView.context
                )
            )
        }

        formAdapter.addDelegate(
            screenView.configureDescriptionItem(
                item = EditableItemDelegate(
                    hintText = recyclerView.context.getString(R.string.description),
                    label = recyclerView.context.getString(R.string.description),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_note_grey)
                )
            )
        )

        formAdapter.addDelegate(
            screenView.configureRelatedContactsItem(
                item = ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.related_contacts),
                    hintText = recyclerView.context.getString(R.string.add_related_contacts),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contacts_grey),
                    endIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    )
                )
            )
        )
        // Deals and tags use tag-style delegates whose colors are passed as color resource ids,
        // not resolved color values.
        formAdapter.addDelegate(
            screenView.configureRelatedDealsItem(
                item = TagsItemDelegate(
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_deal_grey),
                    hintText = recyclerView.context.getString(R.string.add_deals),
                    endIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    ),
                    backgroundColor = R.color.cpv_background_deal,
                    textColor = R.color.cpv_text_deal
                )
            )
        )
        formAdapter.addDelegate(
            screenView.configureTagsItem(
                item = TagsItemDelegate(
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_tag_grey),
                    hintText = recyclerView.context.getString(R.string.add_tags),
                    endIcon = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    ),
                    backgroundColor = R.color.cpv_background_tag,
                    textColor = R.color.cpv_text_tag
                )
            )
        )

        // A full data-set notification fits here because the list may have gained or lost the
        // due-date row, which per-item change calls would not describe.
        formAdapter.notifyDataSetChanged()
    }
}
