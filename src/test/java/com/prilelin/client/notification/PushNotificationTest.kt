/*
 * Drives a signed-in app through its push flow under Robolectric. After sign-in, notifications
 * must report as enabled. A fake OneSignal click is then fed to every registered click listener,
 * and the intent the app starts is decoded back into an AppBundle for message m-17. Removing the
 * OneSignal subscription must turn the enabled flag off. The test server starts once per class,
 * and each test's app is closed after it.
 */
package com.prilelin.client.notification

import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.main.AppBundle
import com.prilelin.client.main.MainActivity
import com.prilelin.client.main.getAppBundleFromIntent
import com.prilelin.client.worker.SignedInApp
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PushNotificationTest {
    private val app = SignedInApp("push@example.com")

    @After
    fun close() = app.close()

    @Test
    fun `sign-in registers the push token, a tapped push opens its message, unsubscribing unregisters`() {
        app.signIn()
        val notifications = app.get<NotificationsRepository>()
        // Only the first element of the returned value is checked, and it must be true straight
        // after sign-in.
        assertTrue(notifications.isNotificationsEnabled().blockingGet().first)

        // The click listener NimbleApplication gave OneSignal gets a push about a message.
        val push = JSONObject("""{"redirect_data": {"entity_type": "message", "entity_id": "m-17"}}""")
        val event = object : INotificationClickEvent {
            override val notification = object : INotification { override val additionalData = push }
        }
        // Each listener is called directly with the fake event, so the test never relies on
        // OneSignal delivering anything.
        OneSignal.notifications.clickListeners.forEach { it.onClick(event) }
        // nextStartedActivity takes the next intent the application started, which here is the one
        // the click listener produced.
        val opened = shadowOf(app.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(AppBundle.ActivityBundle("m-17", ActivityType.Message, NotificationType.MessageOpens), getAppBundleFromIntent(opened))

        notifications.removeOneSignalSubscription().blockingAwait()
        assertFalse(notifications.isNotificationsEnabled().blockingGet().first)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}
