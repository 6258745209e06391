/*
 * Checks the reminder pipeline from end to end. Creating activities makes the app enqueue the
 * unique ActivitiesWorker. Running that worker by hand enqueues NotificationWorker jobs tagged
 * TAG_NOTIFICATION_WORKER. Running each of those with its stored input posts a notification, whose
 * tap intent is decoded back into an AppBundle. The stored WorkSpec supplies the input data and
 * the initial delay the scheduler chose. The second test pins Joda's clock, so in finally it must
 * restore the clock and cancel its reminders, because WorkManager state is shared by the tests of
 * the class.
 */
package com.prilelin.client.worker

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.Executors
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.NotificationTimeType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.CalendarsRepository
import com.prilelin.client.domain.usecases.CreateCallUseCase
import com.prilelin.client.domain.usecases.CreateEventUseCase
import com.prilelin.client.domain.usecases.CreateTaskUseCase
import com.prilelin.client.main.AppBundle
import com.prilelin.client.main.MainActivity
import com.prilelin.client.main.getAppBundleFromIntent
import com.prilelin.client.worker.notifications.ActivitiesWorker
import com.prilelin.client.worker.notifications.NotificationWorker
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ActivityRemindersTest {
    private val app = SignedInApp("reminders@example.com")

    @After
    fun close() = app.close()

    @Test
    fun `a call due soon gets its reminder scheduled and posted, and the tap opens that call`() {
        app.signIn()
        // Turns on the before-call alerts so that ActivitiesWorker schedules a reminder for the
        // call; commit writes synchronously, before the call is created.
        app.get<SharedPreferences>().edit().putBoolean("key:calls_alerts_before", true).commit()
        // A new call reschedules the reminders (the periodic ActivitiesWorker).
        val call = app.get<CreateCallUseCase>()(
            "Call Bob", null, false, null, null, CallResolution.Successful,
            getIsoDateTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000), null,
            emptyList(), emptyList(), emptyList(), emptyList(), null
        ).blockingGet()
        val workManager = WorkManager.getInstance(app.app)
        // single() fails if the unique work name holds no entry or more than one.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("ActivitiesWorker").get().single().state)

        // WorkManager runs it: it loads the coming activities and enqueues one reminder per call.
        val result = app.worker(ActivitiesWorker::class.java).createWork().blockingGet()
        assertEquals(ListenableWorker.Result.success(), result)
        val reminder = workManager.getWorkInfosByTag(NotificationWorker.TAG_NOTIFICATION_WORKER).get().single()
        // Room refuses database queries on the main thread unless told otherwise, so the WorkSpec
        // lookup runs on a separate thread and get() waits for it.
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
            WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao().getWorkSpec(reminder.id.toString())
        }.get()
        assertEquals(call.callId, spec.input.getString(NotificationWorker.KEY_ACTIVITY_ID))
        // Due at the call's time minus the ten minutes set by default.
        assertTrue("delay ${spec.initialDelay}", spec.initialDelay in (105 * 60 * 1000L)..(110 * 60 * 1000L))

        // When it is due, the reminder is posted; its tap opens MainActivity at that call.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The worker runs directly with the stored input data, which carries the call's id under
        // KEY_ACTIVITY_ID.
        assertEquals(ListenableWorker.Result.success(), app.worker(NotificationWorker::class.java, spec.input).doWork())
        val notificationManager = app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Call Bob", shadowOf(notification).contentTitle)
        // savedIntent is the intent wrapped in the notification's PendingIntent, which is what a
        // tap would send.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(
            AppBundle.ActivityBundle(call.callId, ActivityType.Call, NotificationType.Call),
            getAppBundleFromIntent(tap)
        )
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }

    @Test
    fun `the all-day events and due tasks summaries at the same time are both shown`() {
        SignedInApp("summaries@example.com").signIn() // its own user: the server serves the whole class
        // The worker reads Joda's clock: it stands at 08:00 tomorrow, so the 9:00 summaries are
        // later "today" whatever the wall clock says (and the activities lie ahead of the server).
        val now = DateTime.now().plusDays(1).withTimeAtStartOfDay().withHourOfDay(8)
        // With fixed millis, every Joda now() returns 08:00 tomorrow until setCurrentMillisSystem
        // runs in finally.
        DateTimeUtils.setCurrentMillisFixed(now.millis)
        try {
            val nine = NotificationTimeType.NineOclock.toString()
            // Both summaries are set to the same nine o'clock slot, which is the case under test.
            app.get<SharedPreferences>().edit().putBoolean("all_day_events_alert", true).putBoolean("due_tasks", true)
                .putString("all_day_events_and_tasks__alerts_time", nine).putString("due_tasks_alerts_time", nine).commit()
            // For example, if the fixed time is 08:00 on the 5th, day is that 5th in yyyy-MM-dd
            // form, used as both the event's first and last day.
            val day = now.toLocalDate().toString()
            // The event goes into the first calendar the repository returns.
            val calendar = app.get<CalendarsRepository>().getCalendars().blockingGet().first().calendarId
            app.get<CreateEventUseCase>()(calendar, "Holiday", day, day, null, true, emptyList(), false,
                null, null, null, null, emptyList(), emptyList()).blockingGet()
            // The task is due at 11:00 the same day, three hours after the fixed clock, so it
            // counts as due today.
            app.get<CreateTaskUseCase>()("Send report", null, false, false, null, getIsoDateTime(now.plusHours(3).millis),
                UserEntity(), emptyList(), emptyList(), emptyList(), emptyList()).blockingGet()

            assertEquals(ListenableWorker.Result.success(), app.worker(ActivitiesWorker::class.java).createWork().blockingGet())
            // WorkManager outlives each test: the earlier tests' reminders stay there, cancelled.
            val reminders = WorkManager.getInstance(app.app).getWorkInfosByTag(NotificationWorker.TAG_NOTIFICATION_WORKER).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }
            // One reminder per summary: the second summary at the same time must not replace the
            // first.
            assertEquals(2, reminders.size)
            shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            for (reminder in reminders) {
                val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
                    WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao().getWorkSpec(reminder.id.toString())
                }.get()
                assertEquals(ListenableWorker.Result.success(), app.worker(NotificationWorker::class.java, spec.input).doWork())
            }
            val notificationManager = app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val titles = shadowOf(notificationManager).allNotifications.map { shadowOf(it).contentTitle.toString() }
            // The titles are sorted because the test does not fix the order in which the reminders
            // are returned and run.
            assertEquals(listOf("1 all-day event today", "1 task due today"), titles.sorted())
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
            // Leaves no reminders behind for the other tests.
            WorkManager.getInstance(app.app).run { cancelAllWorkByTag(NotificationWorker.TAG_NOTIFICATION_WORKER).result.get(); pruneWork().result.get() }
        }
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}
