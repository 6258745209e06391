/*
 * Builds the row views for the agenda list as delegates of a sticky-header adapter: a date header,
 * an empty-day placeholder, an activity row and a phone calendar event row. Each delegate finds
 * its child views once when a holder is created and fills them in its bind block for whatever item
 * is bound. The activity and phone event rows look at the next entry in the adapter's item list to
 * choose between two separators. Click callbacks are set once per holder and pass along the item
 * that is bound at the time of the click.
 */
package com.prilelin.client.features.agenda

import android.graphics.Color
import android.view.View
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.ui.ContactAvatarsView
import com.prilelin.client.domain.datetime.formatDateFullMonth
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.getPeriodBetweenDates
import com.prilelin.client.domain.datetime.getPhoneCallFormattedDuration
import com.prilelin.client.domain.datetime.isToday
import com.prilelin.client.domain.datetime.isTomorrow
import com.prilelin.client.domain.datetime.isYesterday
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.ActivityType
import kotlinx.fromHtml

fun headerItemDelegate()
    = adapterDelegate<HeaderItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_agenda_header) {

    // Looked up once per holder and reused on every bind.
    val textDate = findViewById<TextView>(R.id.textview_itemagendaheader)

    bind {
        // The relative labels are checked before the full date, so a timestamp falling today shows
        // the today string rather than a formatted date.
        textDate.text = when {
            isToday(item.timeMillis) -> getString(R.string.today)
            isTomorrow(item.timeMillis) -> getString(R.string.tomorrow)
            isYesterday(item.timeMillis) -> getString(R.string.yesterday)
            else -> formatDateFullMonth(item.timeMillis)
        }
        // Today's header is the only one drawn in the action colour; every other day, including
        // tomorrow and yesterday, uses the label colour.
        textDate.setTextColor(ContextCompat.getColor(context, if (isToday(item.timeMillis)) R.color.cpv_text_action else R.color.cpv_text_label))
    }
}

fun emptyItemDelegate(itemClickListener: (EmptyItem) -> Unit)
    = adapterDelegate<EmptyItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_agenda_empty) {

    // Only the text view takes the click, not the whole row; the lambda reads the currently bound
    // item when tapped.
    findViewById<View>(R.id.textview_itemagendaempty).setOnClickListener { itemClickListener(item) }
}

fun activityItemDelegate(
    itemClickListener: (ActivityItem) -> Unit,
    completeClickListener: (ActivityItem) -> Unit,
    importanceClickListener: (ActivityItem) -> Unit) =
        adapterDelegate<ActivityItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_agenda_activity) {

            val startTime = findViewById<TextView>(R.id.textview_itemagendaactivity_start_time)
            val endTime = findViewById<TextView>(R.id.textview_itemagendaactivity_end_time)
            val duration = findViewById<TextView>(R.id.textview_itemagendaactivity_duration)
            val completeImage = findViewById<ImageView>(R.id.imageview_itemagendaactivity_complete)
            val phoneImage = findViewById<ImageView>(R.id.imageview_itemagendaactivity_phone)
            val calendarImage = findViewById<ImageView>(R.id.imageview_itemagendaactivity_calendar)
            val importanceImage = findViewById<ImageView>(R.id.imageview_itemagendaactivity_importance)
            val nameText = findViewById<TextView>(R.id.textview_itemagendaactivity_name)
            val descriptionText = findViewById<TextView>(R.id.textview_itemagendaactivity_description)
            val locationText = findViewById<TextView>(R.id.textview_itemagendaactivity_location)
            val contactsView = findViewById<ContactAvatarsView>(R.id.relatedcontactsview_itemagendaactivity_contacts)
            val contactsCountText = findViewById<TextView>(R.id.textview_itemagendaactivity_contacts_count)
            val itemSeparator = findViewById<View>(R.id.view_itemagendaactivity_separator)
            val activitySeparator = findViewById<View>(R.id.view_itemagendaactivity_activity_separator)
            val colorBackgroundDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.background_calendar_circle)

            // Kept so bind can peek at the adapter's item list; if it is null, the next item is
            // null and the row is treated as not followed by another activity.
            val adapter = bindingAdapter as StickyHeaderHeterogeneousAdapter?
            itemView.setOnClickListener { itemClickListener(item) }
            completeImage.setOnClickListener { completeClickListener(item) }
            importanceImage.setOnClickListener { importanceClickListener(item) }

            bind {
                // At the end of the list getOrNull returns null instead of throwing, so the last
                // row gets the item separator.
                val nextItem = adapter?.items?.getOrNull(layoutPosition + 1)
                // Despite its name, this is true when another activity or phone event row follows
                // directly, which selects the activity separator below.
                val lastItem = nextItem is ActivityItem || nextItem is PhoneEventItem
                val isCustomActivity = item.activity.activityType.isCustom
                // The type id is parsed on each of these three lines; at most one of task, call or
                // event can match, and custom types may match none.
                val isTask = ActivityType.fromString(item.activity.activityType.typeId) == ActivityType.Task
                val isPhone = ActivityType.fromString(item.activity.activityType.typeId) == ActivityType.Call
                val isCalendar = ActivityType.fromString(item.activity.activityType.typeId) == ActivityType.Event
                val calendarEvent = item.activity.details.event
                // Elvis binds tighter than &&, so this is isCalendar && (allDayEvent ?: false); a
                // missing event counts as not all-day.
                val isCalendarAllDayEvent = isCalendar && calendarEvent?.allDayEvent ?: false
                // For calls the phone number wins; a call with no number falls back to the HTML
                // description converted to text, and then to an empty string that hides the view.
                val details = (if (isPhone) item.activity.details.call?.phone?.phone else null) ?: item.activity.description?.fromHtml() ?: ""
                val location = calendarEvent?.location ?: ""
                // Can be zero or negative; for example 5 contacts against a limit of 3 gives "+2",
                // while 2 contacts give a negative count and the label stays hidden.
                val additionalContactsCount = item.activity.relatedContacts.size - ContactAvatarsView.MAX_VISIBLE_CONTACTS

                // All-day calendar events replace the start time with a label; other rows format
                // the agenda timestamp.
                startTime.text = if (isCalendarAllDayEvent) getString(R.string.all_day) else formatTime(item.activity.agendaTimestamp)
                // Set for every row but only shown for timed calendar events on the next line.
                endTime.text = formatTime(calendarEvent?.baseOccurrence?.dateTime?.endDateTime)
                endTime.visibility(isCalendar && !isCalendarAllDayEvent)

                // Shown for timed calendar events and for calls; every other row gets an empty,
                // hidden duration.
                duration.visibility((isCalendar && !isCalendarAllDayEvent) || isPhone)
                duration.text =
                    if (isCalendar && !isCalendarAllDayEvent)
                        // A start or end that is missing or fails to parse becomes 0 millis before
                        // the period is computed, and a null period becomes an empty string.
                        getPeriodBetweenDates(parseDateTime(calendarEvent?.baseOccurrence?.dateTime?.startDateTime)?.time ?: 0,
                            parseDateTime(calendarEvent?.baseOccurrence?.dateTime?.endDateTime)?.time ?: 0) ?: ""
                    else if (isPhone)
                        // Call duration comes from the call details; a null formatted result also
                        // becomes empty.
                        getPhoneCallFormattedDuration(item.activity.details.call?.duration) ?: ""
                    else
                        ""

                // The checkbox appears only for custom types and tasks, and it is drawn checked
                // whenever a completion time is set.
                completeImage.visibility(isCustomActivity || isTask)
                completeImage.setImageDrawable(ContextCompat.getDrawable(completeImage.context,
                    if (item.activity.completedTime != null) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked))

                phoneImage.visibility(isPhone)
                calendarImage.visibility(isCalendar)

                // The same drawable is reused across binds of this holder; mutate keeps the tint
                // from spreading to other users of that resource.
                if (colorBackgroundDrawable != null) {
                    val color = calendarEvent?.calendarColor
                    // The stored colour is prefixed with "#" and read by Color.parseColor, which
                    // throws IllegalArgumentException for text it cannot parse; an empty or null
                    // colour clears the icon instead.
                    if (!color.isNullOrEmpty()) {
                        colorBackgroundDrawable.mutate()
                            .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#$color"), BlendModeCompat.SRC_IN))
                        calendarImage.setImageDrawable(colorBackgroundDrawable)
                    } else {
                        calendarImage.setImageDrawable(null)
                    }
                }

                // Calendar events have no importance star; other rows show a yellow or grey star
                // from isImportant.
                importanceImage.visibility(!isCalendar)
                importanceImage.setImageDrawable(ContextCompat.getDrawable(importanceImage.context,
                    if (item.activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey))

                nameText.text = item.activity.name
                descriptionText.text = details
                descriptionText.visibility(details.isNotEmpty())
                locationText.text = location
                locationText.visibility(location.isNotEmpty())

                // Avatars get the full contact list, while the count text above covers only those
                // beyond the visible limit.
                contactsView.setContacts(item.activity.relatedContacts)
                contactsCountText.text = "+$additionalContactsCount"
                contactsCountText.visibility(additionalContactsCount > 0)

                // Exactly one of the two separators is shown for each row.
                activitySeparator.visibility(lastItem)
                itemSeparator.visibility(!lastItem)
            }
        }

/**
 * Unlike the activity row, this one has no complete or importance controls and takes only a row
 * click.
 */
fun phoneEventItemDelegate(itemClickListener: (PhoneEventItem) -> Unit) =
    adapterDelegate<PhoneEventItem, StickyHeaderHeterogeneousAdapter.Item>(R.layout.item_agenda_phone_event) {

        val startTime = findViewById<TextView>(R.id.textview_itemagendaphoneevent_start_time)
        val endTime = findViewById<TextView>(R.id.textview_itemagendaphoneevent_end_time)
        val duration = findViewById<TextView>(R.id.textview_itemagendaphoneevent_duration)
        val nameText = findViewById<TextView>(R.id.textview_itemagendaphoneevent_name)
        val calendarImage = findViewById<ImageView>(R.id.imageview_itemagendaphoneevent_calendar)
        val descriptionText = findViewById<TextView>(R.id.textview_itemagendaphoneevent_description)
        val contactsView = findViewById<ContactAvatarsView>(R.id.relatedcontactsview_itemagendaphoneevent_contacts)
        val itemSeparator = findViewById<View>(R.id.view_itemagendaphoneevent_separator)
        val activitySeparator = findViewById<View>(R.id.view_itemagendaphoneevent_activity_separator)
        val colorBackgroundDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.background_phone_calendar_circle)

        val adapter = bindingAdapter as StickyHeaderHeterogeneousAdapter?
        itemView.setOnClickListener { itemClickListener(item) }

        bind {
            // Only another phone event following directly selects the activity separator; an
            // activity row that follows does not.
            val nextItem = adapter?.items?.getOrNull(layoutPosition + 1)
            val lastItem = nextItem is PhoneEventItem
            val allDay = item.event.allDayEvent
            val details = item.event.description?.fromHtml() ?: ""
            val dateTime = item.event.baseOccurrence.dateTime

            // A start time that cannot be formatted shows as empty text rather than null.
            startTime.text = if (allDay) getString(R.string.all_day) else (formatTime(dateTime?.startDateTime) ?: "")
            endTime.text = formatTime(dateTime?.endDateTime)
            // End time and duration are hidden together for all-day events.
            endTime.visibility(!allDay)
            duration.visibility(!allDay)

            duration.text =
                if (!allDay)
                    // As in the activity row, unparseable times fall back to 0 millis, and a null
                    // period gives an empty string.
                    getPeriodBetweenDates(parseDateTime(dateTime?.startDateTime)?.time ?: 0,
                        parseDateTime(dateTime?.endDateTime)?.time ?: 0) ?: ""
                else
                    ""

            nameText.text = item.event.summary

            // Here the tint goes on the view background rather than its image, using a
            // phone-specific circle drawable.
            if (colorBackgroundDrawable != null) {
                val color = item.event.calendarColor
                if (!color.isNullOrEmpty()) {
                    colorBackgroundDrawable.mutate()
                        .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#$color"), BlendModeCompat.SRC_IN))
                    calendarImage.background = colorBackgroundDrawable
                } else {
                    calendarImage.background = null
                }
            }

            descriptionText.text = details
            descriptionText.visibility(details.isNotEmpty())

            // Shows the event's attendee instead of a list of related contacts, so there is no
            // extra count label.
            contactsView.setAttendee(item.event.attendee)

            activitySeparator.visibility(lastItem)
            itemSeparator.visibility(!lastItem)
        }
    }
