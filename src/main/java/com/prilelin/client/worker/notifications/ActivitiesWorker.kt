/*
 * Builds a query for the current user's activities over the next five days and schedules a delayed
 * WorkManager request for each reminder that `NotificationWorker` will later show. `createWork`
 * runs three steps in a fixed order: build the filter, load activities with it, then turn the list
 * into work requests. Timed events, calls and custom activities each get their own reminder.
 * All-day events and tasks due today are only counted, and at most two daily summary notifications
 * are built from those counts. Each run first cancels every request carrying the notification tag
 * and then enqueues the new set, so the schedule is replaced rather than added to.
 */
package com.prilelin.client.worker.notifications

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prilelin.client.R
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.isToday
import com.prilelin.client.domain.datetime.parseLocalDateTime
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.CalendarsRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

/**
 * As an `RxWorker`, it reports the `Result` emitted by `createWork`; an error raised in any step
 * of the chain fails the `Single` and with it the work.
 */
class ActivitiesWorker(
    private val context: Context,
    private val calendarsRepository: CalendarsRepository,
    private val activitiesRepository: ActivitiesRepository,
    private val notificationsRepository: NotificationsRepository,
    private val authRepository: AuthRepository,
    params: WorkerParameters
) : RxWorker(context, params) {

    /**
     * Each `flatMap` waits for the previous `Single`, so activities are loaded only after both
     * filter sources have answered.
     */
    override fun createWork(): Single<Result> {
        return getActivitiesFilter()
            .flatMap { getActivities(it) }
            .flatMap { createNotificationsWork(it) }
    }

    /**
     * The filter takes every calendar and every custom activity type, limits results to the
     * current user, and leaves tags and phone calendars empty. `zip` emits only when both
     * repository calls succeed; if either fails, the whole chain fails.
     */
    private fun getActivitiesFilter(): Single<AgendaFilterEntity> {
        return Single.zip(
            calendarsRepository.getCalendars(),
            activitiesRepository.getCustomActivityTypes()
        ) { calendars, activityTypes ->
            AgendaFilterEntity(
                showTasks = true,
                showEvents = true,
                showCalls = true,
                showCustom = true,
                customTypes = activityTypes.map { it.typeId },
                assignedTo = listOf(authRepository.getUserId()),
                taggedWith = emptyList(),
                calendars = calendars.map { it.calendarId },
                phoneCalendars = emptyList(),
                phoneAccounts = emptyList()
            )
        }
    }

    /**
     * The window starts at the current time and ends exactly five days later; for example, a run
     * at 10:00 covers up to 10:00 five days on.
     */
    private fun getActivities(filter: AgendaFilterEntity): Single<List<ActivityEntity>> {
        val types = filter.getTypes()
        val assignedTo = filter.assignedTo
        val taggedWith = filter.taggedWith
        val calendarIds = filter.getCalendarIds()
        val fromDate = getCurrentIsoDateTime()
        val now = DateTime(DateTime.now().millis)
        val toDate = getIsoDateTime(now.plusDays(5).millis)

        return activitiesRepository.getActivities(
            startDate = fromDate,
            endDate = toDate,
            types = types,
            users = assignedTo,
            tags = taggedWith,
            calendarIds = calendarIds
        )
    }

    @SuppressLint("MissingPermission")
    private fun createNotificationsWork(activities: List<ActivityEntity>): Single<Result> {
        return Single.create {
            // These delays are read once for the whole list and are subtracted from parsed start
            // times in milliseconds, so they move a reminder earlier.
            val eventNotificationDelayTime = notificationsRepository.getEventNotificationDelayTime()
            val callNotificationDelayTime = notificationsRepository.getCallNotificationDelayTime()
            val activityNotificationDelayTime = notificationsRepository.getActivityNotificationDelayTime()
            // A single `now` is taken so that every delay below is measured from the same instant.
            val currentTime = DateTime.now().millis
            val workRequests = arrayListOf<OneTimeWorkRequest>()
            // These counters cover only items that fall on today; they feed the two summary
            // notifications after the loop.
            var counterDueTask = 0
            var counterAllDayEvent = 0
            // The list index becomes the notification id, which `NotificationWorker` also uses as
            // the tap intent's request code.
            activities.forEachIndexed { index, activity ->
                val activityType = ActivityType.fromString(activity.activityType.typeId)
                val customActivity = activity.activityType.isCustom
                val isTask = activityType == ActivityType.Task
                val isEvent = activityType == ActivityType.Event
                val isCall = activityType == ActivityType.Call
                // `time` is reset for each activity. In the call and custom branches, a date that
                // can't be parsed leaves it at 0, which fails the `time > currentTime` check, so
                // no request is built.
                var time = 0L
                // All-day events are tested before anything else and only counted; they never get
                // a per-event reminder.
                if (isEvent && activity.details.event?.allDayEvent == true) {
                    parseLocalDateTime(activity.details.event?.baseOccurrence?.fullDate?.allDate)
                        ?.let {
                            time = it.time
                        }
                    if (isToday(time)) {
                        counterAllDayEvent++
                    }
                } else if (isTask) {
                    parseLocalDateTime(activity.scheduledTime)
                        ?.let {
                            time = it.time
                        }
                    if (isToday(time)) {
                        counterDueTask++
                    }
                } else {
                    if (isEvent) {
                        // The start reminder fires the configured delay before the event begins.
                        // For example, a start of 14:00 with a delay of 900000 ms gives 13:45.
                        if (notificationsRepository.showEventNotification()) {
                            parseLocalDateTime(activity.details.event?.baseOccurrence?.dateTime?.startDateTime)
                                ?.let {
                                    time = it.time - eventNotificationDelayTime
                                }
                            // Only future times are scheduled. Subtracting `currentTime` turns the
                            // absolute time into the relative delay that `setInitialDelay`
                            // expects; for example, 13:45 seen at 13:00 gives 2700000 ms.
                            if (time > currentTime) {
                                time -= currentTime
                                val text = context.getString(
                                    R.string.event_notification,
                                    formatTime(activity.details.event?.baseOccurrence?.dateTime?.startDateTime)
                                )
                                workRequests.add(
                                    getNotificationWorkRequest(
                                        time,
                                        index,
                                        activity.name,
                                        text,
                                        activity.activityId,
                                        activity.activityType.typeId,
                                        NotificationType.Event.toString()
                                    )
                                )
                            }
                        }
                        // The follow-up fires at the event's end time with no offset, and it is
                        // controlled separately from the start reminder.
                        if (notificationsRepository.showFollowUpEventNotification()) {
                            parseLocalDateTime(activity.details.event?.baseOccurrence?.dateTime?.endDateTime)
                                ?.let {
                                    time = it.time
                                }
                            if (time > currentTime) {
                                time -= currentTime
                                val text = context.getString(R.string.follow_up_after_events, activity.name)
                                workRequests.add(
                                    getNotificationWorkRequest(
                                        time,
                                        index,
                                        activity.name,
                                        text,
                                        activity.activityId,
                                        activity.activityType.typeId,
                                        NotificationType.FollowUp.toString()
                                    )
                                )
                            }
                        }
                    } else if (isCall && notificationsRepository.showCallNotification()) {
                        // The call reminder fires the call delay before `scheduledTime`.
                        parseLocalDateTime(activity.scheduledTime)?.let {
                            time = it.time - callNotificationDelayTime
                        }
                        if (time > currentTime) {
                            time -= currentTime
                            val text = context.getString(R.string.call_notification)
                            workRequests.add(
                                getNotificationWorkRequest(
                                    time,
                                    index,
                                    activity.name,
                                    text,
                                    activity.activityId,
                                    activity.activityType.typeId,
                                    NotificationType.Call.toString()
                                )
                            )
                        }
                    } else if (customActivity) {
                        // This branch is reached by activities flagged custom that are not tasks
                        // or events, and by calls when call notifications are turned off.
                        if (notificationsRepository.showActivityNotification()) {
                            parseLocalDateTime(activity.scheduledTime)?.let {
                                time = it.time - activityNotificationDelayTime
                            }
                            if (time > currentTime) {
                                time -= currentTime
                                val text = context.getString(R.string.activity_notification)
                                workRequests.add(
                                    getNotificationWorkRequest(
                                        time,
                                        index,
                                        activity.name,
                                        text,
                                        activity.activityId,
                                        activity.activityType.typeId,
                                        NotificationType.Activity.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // The summary is built only when it is enabled and at least one all-day event falls
            // today. The setting is split on ':' and its first two parts are read as hour and
            // minute of today; for example, "08:30" gives today at 08:30.
            if (notificationsRepository.showAllDayEventsNotification() && counterAllDayEvent > 0) {
                val delay = notificationsRepository.getAllDayEventsNotificationTime().split(":")
                var time = DateTime
                    .now()
                    .withTimeAtStartOfDay()
                    .withHourOfDay(delay[0].toInt())
                    .withMinuteOfHour(delay[1].toInt())
                    .toLocalDateTime()
                    .toDate()
                    .time
                // Once today's summary time has passed, nothing is scheduled for it on this run.
                if (time > currentTime) {
                    time -= currentTime
                    // Int.MAX_VALUE keeps summary ids apart from per-activity ids, which are list
                    // indices. The due-task summary uses the id just below it, so both can be
                    // shown together.
                    workRequests.add(
                        getNotificationWorkRequest(
                            time,
                            Int.MAX_VALUE,
                            context.resources.getQuantityString(
                                R.plurals.all_day_events_notification,
                                counterAllDayEvent,
                                counterAllDayEvent
                            ),
                            context.resources.getQuantityString(
                                R.plurals.all_day_events_notification_body,
                                counterAllDayEvent,
                                counterAllDayEvent
                            ),
                            null,
                            null,
                            NotificationType.AllDay.toString()
                        )
                    )
                }
            }
            // This mirrors the all-day summary, but uses the due-task count, its own time setting
            // and the id just below `Int.MAX_VALUE`.
            if (notificationsRepository.showDueTasksNotification() && counterDueTask > 0) {
                val delay = notificationsRepository.getDueTasksNotificationTime().split(":")
                var time = DateTime
                    .now()
                    .withTimeAtStartOfDay()
                    .withHourOfDay(delay[0].toInt())
                    .withMinuteOfHour(delay[1].toInt())
                    .toLocalDateTime()
                    .toDate()
                    .time
                if (time > currentTime) {
                    time -= currentTime
                    workRequests.add(
                        getNotificationWorkRequest(
                            time,
                            Int.MAX_VALUE - 1,
                            context.resources.getQuantityString(
                                R.plurals.due_tasks_notification,
                                counterDueTask,
                                counterDueTask
                            ),
                            context.resources.getQuantityString(
                                R.plurals.due_tasks_notification_body,
                                counterDueTask,
                                counterDueTask
                            ),
                            null,
                            null,
                            NotificationType.TaskDue.toString()
                        )
                    )
                }
            }
            // Cancelling by tag before enqueueing keeps reruns from stacking duplicate reminders.
            // It runs even when the new list is empty, which clears every pending notification.
            WorkManager.getInstance(context).cancelAllWorkByTag(NotificationWorker.TAG_NOTIFICATION_WORKER)
            // The guard skips `enqueue` for an empty list, because WorkManager rejects an empty
            // request list.
            if (!workRequests.isNullOrEmpty()) {
                WorkManager.getInstance(context).enqueue(workRequests)
            }
            // This always reports success, whether or not any request was enqueued.
            it.onSuccess(Result.success())
        }
    }

    /**
     * The display values and routing data are packed under `NotificationWorker`'s keys; summaries
     * pass null for the activity id and type. The tag is what the cancel call above matches, and
     * with no network constraint a reminder can fire offline.
     */
    private fun getNotificationWorkRequest(
        delay: Long,
        notificationId: Int,
        notificationTitle: String,
        notificationText: String,
        activityId: String?,
        activityType: String?,
        notificationType: String
    ): OneTimeWorkRequest {
        val data = Data.Builder()
            .putInt(NotificationWorker.KEY_NOTIFICATION_ID, notificationId)
            .putString(NotificationWorker.KEY_NOTIFICATION_TITLE, notificationTitle)
            .putString(NotificationWorker.KEY_NOTIFICATION_TEXT, notificationText)
            .putString(NotificationWorker.KEY_ACTIVITY_ID, activityId)
            .putString(NotificationWorker.KEY_ACTIVITY_TYPE, activityType)
            .putString(NotificationWorker.KEY_NOTIFICATION_TYPE, notificationType)
            .build()

        return OneTimeWorkRequestBuilder<NotificationWorker>()
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build()
            )
            .addTag(NotificationWorker.TAG_NOTIFICATION_WORKER)
            .build()
    }
}
