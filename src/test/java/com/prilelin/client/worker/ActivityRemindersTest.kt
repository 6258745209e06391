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
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.usecases.CreateCallUseCase
import com.prilelin.client.main.AppBundle
import com.prilelin.client.main.MainActivity
import com.prilelin.client.main.getAppBundleFromIntent
import com.prilelin.client.worker.notifications.ActivitiesWorker
import com.prilelin.client.worker.notifications.NotificationWorker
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
        app.get<SharedPreferences>().edit().putBoolean("key:calls_alerts_before", true).commit()
        // A new call reschedules the reminders (the periodic ActivitiesWorker).
        val call = app.get<CreateCallUseCase>()(
            "Call Bob", null, false, null, null, CallResolution.Successful,
            getIsoDateTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000), null,
            emptyList(), emptyList(), emptyList(), emptyList(), null
        ).blockingGet()
        val workManager = WorkManager.getInstance(app.app)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("ActivitiesWorker").get().single().state)

        // WorkManager runs it: it loads the coming activities and enqueues one reminder per call.
        val result = app.worker(ActivitiesWorker::class.java).createWork().blockingGet()
        assertEquals(ListenableWorker.Result.success(), result)
        val reminder = workManager.getWorkInfosByTag(NotificationWorker.TAG_NOTIFICATION_WORKER).get().single()
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
            WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao().getWorkSpec(reminder.id.toString())
        }.get()
        assertEquals(call.callId, spec.input.getString(NotificationWorker.KEY_ACTIVITY_ID))
        // Due at the call's time minus the ten minutes set by default.
        assertTrue("delay ${spec.initialDelay}", spec.initialDelay in (105 * 60 * 1000L)..(110 * 60 * 1000L))

        // When it is due, the reminder is posted; its tap opens MainActivity at that call.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), app.worker(NotificationWorker::class.java, spec.input).doWork())
        val notificationManager = app.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Call Bob", shadowOf(notification).contentTitle)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(
            AppBundle.ActivityBundle(call.callId, ActivityType.Call, NotificationType.Call),
            getAppBundleFromIntent(tap)
        )
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}
