// Stand-in for Intercom's push client (see stubs/intercom/io/intercom/android/sdk/Intercom.kt),
// written from the app's callers. It keeps the last device token it was given. No Intercom push
// reaches this machine, so no message is taken for one.
package io.intercom.android.sdk.push

import android.app.Application

class IntercomPushClient {
    fun sendTokenToIntercom(application: Application, token: String) {
        Companion.token = token
    }

    fun isIntercomPush(message: Map<String, String>): Boolean = false

    fun handlePush(application: Application, message: Map<String, String>) = Unit

    companion object {
        var token: String? = null
            private set
    }
}
