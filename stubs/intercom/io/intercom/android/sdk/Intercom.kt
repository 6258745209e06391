// Stand-in for the Intercom SDK, written from the app's callers. The served SDK needs libraries
// that no registry here serves (its manifest is not merged) and talks to Intercom's servers. This
// one keeps in memory what the app hands it: the keys, the identified user, the logged events and
// whether the messenger was opened.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {
    var registration: Registration? = null
        private set
    val events = mutableListOf<Pair<String, Map<String, *>?>>()
    var messengerShown = false
        private set

    fun handlePushMessage() = Unit

    fun present() {
        messengerShown = true
    }

    fun loginIdentifiedUser(registration: Registration) {
        this.registration = registration
    }

    fun logEvent(name: String, metaData: Map<String, *>?) {
        synchronized(events) { events += name to metaData }
    }

    fun logout() {
        registration = null
    }

    companion object {
        private val client = Intercom()
        var apiKey: String? = null
            private set
        var appId: String? = null
            private set

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            this.apiKey = apiKey
            this.appId = appId
        }

        @JvmStatic
        fun client(): Intercom = client
    }
}
