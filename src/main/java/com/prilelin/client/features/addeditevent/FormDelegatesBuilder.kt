/*
 * Rebuilds the event form's item list from a view model. It resets the form adapter, creates one
 * delegate per form row with its label, hint and icons resolved from the RecyclerView's context,
 * passes each through the matching configure call on the view, and adds the result. Two rows are
 * conditional: the repetition row depends on the view's screen type, and the deals row depends on
 * the model's calendar. Only model.calendar is read from the model. The adapter is notified once,
 * after the whole set has been added.
 */
package com.prilelin.client.features.addeditevent

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.CheckableItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableDateTimeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.domain.entities.ScreenType

/**
 * Holds three things: the adapter being filled, the view that configures each delegate and
 * supplies screenType, and the RecyclerView whose context resolves strings and drawables.
 */
class FormDelegatesBuilder(
    private val formAdapter: FormAdapter,
    private val addEditEventView: AddEditEventView,
    private val recyclerView: RecyclerView
) : (AddEditEventView.ViewModel) -> Unit {

    override fun invoke(model: AddEditEventView.ViewModel) {
        // Clearing first means a repeated invocation rebuilds the set instead of appending a
        // second copy of every row.
        formAdapter.clearDelegates()
        // The name field is capped at 32 characters and is the only item built with requestFocus
        // set.
        formAdapter.addDelegate(
            addEditEventView.configureNameItem(
                EditableItemDelegate(
                    hintText = recyclerView.context.getString(R.string.event_name),
                    maxLength = 32,
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.background_calendar_circle),
                    requestFocus = true
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureCalendarItem(
                ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.calendar),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_calendar_grey),
                    endIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = recyclerView.context.getString(R.string.select_calendar)
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureStartDateTimeContactsItem(
                ChoosableDateTimeItemDelegate(
                    label = recyclerView.context.getString(R.string.from),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_clock_grey)
                )
            )
        )
        // Uses the same delegate type as the start row, but sets emptyStartIcon and passes no
        // startIcon drawable.
        formAdapter.addDelegate(
            addEditEventView.configureEndDateTimeItem(
                ChoosableDateTimeItemDelegate(
                    label = recyclerView.context.getString(R.string.to),
                    emptyStartIcon = true
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureAllDayEventItemItem(
                CheckableItemDelegate(
                    label = recyclerView.context.getString(R.string.all_day)
                )
            )
        )

        // takeIf yields formAdapter only on the Add screen and null otherwise, so on any other
        // screen type the repetition row is skipped. The configure call for this row is the only
        // one that also receives the context.
        val setOnClickListenerAtAddEditEvent = formAdapter.takeIf { addEditEventView.screenType == ScreenType.Add }
        setOnClickListenerAtAddEditEvent?.let {
            formAdapter.addDelegate(
                addEditEventView.configureRepetitionItem(
                    ChoosableItemDelegate(
                        startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_refresh_grey),
                        endIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_right_arrow_borderles_grey),
                        hintText = recyclerView.context.getString(R.string.repeats)
                    ), recyclerView.context
                )
            )
        }
        formAdapter.addDelegate(
            addEditEventView.configureDescriptionItem(
                EditableItemDelegate(
                    label = recyclerView.context.getString(R.string.description),
                    hintText = recyclerView.context.getString(R.string.description),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_note_grey)
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureAttendeeItem(
                ChoosableItemDelegate(
                    label = recyclerView.context.getString(R.string.guests), // Guests
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_contacts_grey),
                    endIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = recyclerView.context.getString(R.string.add_guests)
                )
            )
        )

        // This let runs even when calendar is null, because it is not ?.let; the null check lives
        // in the takeIf below. For example, a null calendar makes takeIf return null and no deals
        // row is added. A calendar with isNimbleCalendar false also adds nothing. Only a non-null
        // calendar with that flag set adds the row.
        model.calendar.let { adapterType ->
            val createDealsAdapter = formAdapter.takeIf { adapterType != null && adapterType.isNimbleCalendar }
            createDealsAdapter?.let {
                // The deals row uses a tag delegate. Its colors are passed as resource ids, not
                // resolved values, unlike the drawables, which are loaded through ContextCompat.
                formAdapter.addDelegate(
                    addEditEventView.configureDealsItem(
                        TagsItemDelegate(
                            startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_deal_grey),
                            endIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_right_arrow_borderles_grey),
                            hintText = recyclerView.context.getString(R.string.add_deals),
                            backgroundColor = R.color.cpv_background_deal,
                            textColor = R.color.cpv_text_deal
                        )
                    )
                )
            }
        }
        
        // The location, meeting URL and meeting notes rows are always added, after the optional
        // deals row.
        formAdapter.addDelegate(
            addEditEventView.configureLocationItem(
                EditableItemDelegate(
                    label = recyclerView.context.getString(R.string.location),
                    hintText = recyclerView.context.getString(R.string.add_location),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_location_grey)
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureMeetingUrlItem(
                EditableItemDelegate(
                    label = recyclerView.context.getString(R.string.join_meeting_url),
                    hintText = recyclerView.context.getString(R.string.join_meeting_url),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_phone_grey)
                )
            )
        )
        formAdapter.addDelegate(
            addEditEventView.configureMeetingNotesItem(
                EditableItemDelegate(
                    label = recyclerView.context.getString(R.string.meeting_notes),
                    hintText = recyclerView.context.getString(R.string.meeting_notes),
                    startIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_edit_grey)
                )
            )
        )
        // A single notification after all adds, so the list is refreshed once per rebuild rather
        // than per item.
        formAdapter.notifyDataSetChanged()
    }
}
