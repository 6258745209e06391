// Stand-in for Firebase Cloud Messaging, written from the app's callers. The served SDK fetches the
// device token from Google's servers, which a run here must not reach. This one hands out a token
// made on this machine, as the service hands back a token of its own.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
