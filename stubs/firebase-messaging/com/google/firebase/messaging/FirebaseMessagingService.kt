// Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging.kt beside it), written from
// the app's callers: the app's service receives new tokens and data messages through it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit
}

class RemoteMessage(val data: Map<String, String>)
