/*
 * Turns a completion tap on an agenda activity into an ActivityCompletionClicked event on the
 * calendar view's uiEvents. Custom activities send their own activity id twice. Task activities
 * send the task's id as the second id. Every other type emits nothing.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.agenda.ActivityItem

class ActivityCompletionHandler(private val calendarView: CalendarView) : (ActivityItem) -> Unit {

    // An uncompleted activity gets the current time as completion date; a completed one gets null.
    override fun invoke(item: ActivityItem): Unit = with(calendarView) {
        // Custom is checked before typeId is parsed, so a custom activity never reaches
        // fromString.
        if (item.activity.activityType.isCustom) {
            uiEvents.accept(
                CalendarView.UiEvent.ActivityCompletionClicked(
                    item.activity.activityId,
                    item.activity.activityId,
                    ActivityType.Custom,
                    if (item.activity.completedTime.isNullOrEmpty()) getCurrentIsoDateTime() else null
                )
            )
        } else {
            val activityType = ActivityType.fromString(item.activity.activityType.typeId)
            if (activityType == ActivityType.Task) {
                // A missing task detail still sends the event, with an empty id instead of the
                // task id.
                val task = item.activity.details.task
                uiEvents.accept(
                    CalendarView.UiEvent.ActivityCompletionClicked(
                        item.activity.activityId,
                        task?.id ?: "",
                        ActivityType.Task,
                        if (item.activity.completedTime.isNullOrEmpty()) getCurrentIsoDateTime() else null
                    )
                )
            }
        }
    }
}
