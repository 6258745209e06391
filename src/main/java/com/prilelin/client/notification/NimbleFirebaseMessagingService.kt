/*
 * Firebase messaging service that keeps Intercom supplied with each new token and passes
 * Intercom-originated pushes to the Intercom client. Other messages get only the base class
 * handling.
 */
package com.prilelin.client.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient

class NimbleFirebaseMessagingService : FirebaseMessagingService() {

    private val intercomPushClient = IntercomPushClient()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Runs whenever Firebase rotates the token, so Intercom keeps a current target after the
        // initial send.
        intercomPushClient.sendTokenToIntercom(application, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data: Map<String, String> = message.data
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(application, data)
        }
    }
}
