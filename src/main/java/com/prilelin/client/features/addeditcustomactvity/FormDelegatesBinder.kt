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
 * Rebuilds every form row from one model. The order of the addDelegate calls is the order of the
 * rows on screen.
 */
class FormDelegatesBinder(
    private val formAdapter: FormAdapter,
    private val screenView: AddEditCustomActivityView,
    private val recyclerView: RecyclerView
) : (AddEditCustomActivityView.ViewModel) -> Unit {

    override fun invoke(model: AddEditCustomActivityView.ViewModel) {
        // Clearing first is required because each call adds the full set again. Without it, rows
        // would pile up on every new model.
        formAdapter.clearDelegates()

        formAdapter.addDelegate(
            screenView.configureNameItem(
                item = EditableItemDelegate(
                    hintText = recyclerView.context.getString(R.string.activity_name),
                    maxLength = 32,
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_checkbox_unchecked),
                    focusListenerEnabled = true
                ),
                context = recyclerView.context
            )
        )

        formAdapter.addDelegate(
            screenView.configureCustomActivityTypeItem(
                item = ChoosableItemDelegate(
                    title = recyclerView.context.getString(R.string.activity_type),
                    isRequired = true,
                    subTitleHint = recyclerView.context.getString(R.string.activity_type)
                ),
                recyclerView
            )
        )

        formAdapter.addDelegate(
            screenView.configureAssignedToItem(
                item = ChoosableItemDelegate(
                    title = recyclerView.context.getString(R.string.assigned_to),
                    subTitleHint = recyclerView.context.getString(R.string.assigned_to),
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contact_grey)
                )
            )
        )

        formAdapter.addDelegate(
            screenView.configureDueDateTypeItem(
                item = ChoosableItemDelegate(
                    title = recyclerView.context.getString(R.string.due_date),
                    subTitleHint = recyclerView.context.getString(R.string.due_date),
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_calendar_grey),
                    arrowIconDrawable = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    )
                ),
                context = recyclerView.context
            )
        )

        // The date/time row exists only for SpecificDateTime. For every other type it is left out,
        // so each row below it moves up by one position.
        model.dueDateType.takeIf { it == DueDateType.SpecificDateTime }?.apply {
            formAdapter.addDelegate(
                screenView.configureDueDateItem(
                    item = ChoosableDateTimeItemDelegate(
                        readOnly = true
                    ),
                    context = recyclerView.context
                )
            )
        }

        formAdapter.addDelegate(
            screenView.configureDescriptionItem(
                item = EditableItemDelegate(
                    hintText = recyclerView.context.getString(R.string.description),
                    titleText = recyclerView.context.getString(R.string.description),
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_note_grey)
                )
            )
        )

        formAdapter.addDelegate(
            screenView.configureRelatedContactsItem(
                item = ChoosableItemDelegate(
                    title = recyclerView.context.getString(R.string.related_contacts),
                    subTitleHint = recyclerView.context.getString(R.string.add_related_contacts),
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contacts_grey),
                    arrowIconDrawable = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    )
                )
            )
        )
        formAdapter.addDelegate(
            screenView.configureRelatedDealsItem(
                item = TagsItemDelegate(
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_deal_grey),
                    hintText = recyclerView.context.getString(R.string.add_deals),
                    arrowIconDrawable = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    ),
                    chipBackgroundColor = R.color.cpv_background_deal,
                    chipTextColor = R.color.cpv_text_deal
                )
            )
        )
        formAdapter.addDelegate(
            screenView.configureTagsItem(
                item = TagsItemDelegate(
                    icon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_tag_grey),
                    hintText = recyclerView.context.getString(R.string.add_tags),
                    arrowIconDrawable = ContextCompat.getDrawable(
                        recyclerView.context,
                        R.drawable.ic_right_arrow_borderles_grey
                    ),
                    chipBackgroundColor = R.color.cpv_background_tag,
                    chipTextColor = R.color.cpv_text_tag
                )
            )
        )

        // The whole delegate list was replaced, so a full refresh is used instead of per-item
        // notifications.
        formAdapter.notifyDataSetChanged()
    }
}
