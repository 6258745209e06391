/*
 * Turns an importance tap on an agenda activity into an ActivityImportanceClicked event on the
 * calendar view's uiEvents. The requested value is always the negation of the current isImportant
 * flag. The second id is the activity id for custom items, the task id for tasks and the call id
 * for calls.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.agenda.ActivityItem

class ActivityImportanceHandler(private val calendarView: CalendarView) : (ActivityItem) -> Unit {

    override fun invoke(item: ActivityItem): Unit = with(calendarView) {
        // Branches are tried in order, so the custom flag wins over typeId. Any other type falls
        // through the when and sends nothing.
        when {
            item.activity.activityType.isCustom -> {
                uiEvents.accept(
                    CalendarView.UiEvent.ActivityImportanceClicked(
                        item.activity.activityId,
                        item.activity.activityId,
                        ActivityType.Custom,
                        !item.activity.isImportant
                    )
                )
            }
            ActivityType.fromString(item.activity.activityType.typeId) == ActivityType.Task -> {
                val task = item.activity.details.task
                uiEvents.accept(
                    CalendarView.UiEvent.ActivityImportanceClicked(
                        item.activity.activityId,
                        task?.id ?: "",
                        ActivityType.Task,
                        !item.activity.isImportant
                    )
                )
            }
            ActivityType.fromString(item.activity.activityType.typeId) == ActivityType.Call -> {
                // A missing call detail still sends the event, with an empty id.
                val call = item.activity.details.call
                uiEvents.accept(
                    CalendarView.UiEvent.ActivityImportanceClicked(
                        item.activity.activityId,
                        call?.callId ?: "",
                        ActivityType.Call,
                        !item.activity.isImportant
                    )
                )
            }
        }
    }
}
