/*
 * Once Firebase supplies the device's messaging token, hands it to Intercom so this app instance
 * can receive Intercom pushes.
 */
package com.prilelin.client.notification

import android.app.Application
import com.google.firebase.messaging.FirebaseMessaging
import com.prilelin.client.domain.notification.PushNotificationInitializer
import io.intercom.android.sdk.push.IntercomPushClient

internal class IntercomPushNotificationInitializer(
    private val application: Application
) : PushNotificationInitializer {

    override fun init() {
        // Only the success path is handled, so a failed token fetch sends nothing.
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            IntercomPushClient().sendTokenToIntercom(application, it)
        }
    }
}
