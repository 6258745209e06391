// Stand-in for Firebase Crashlytics, written from the app's callers. The served SDK can't run here:
// it needs the build id that its Gradle plugin generates and sends reports to Google's servers.
// This one keeps what the app records in memory, so a run or a test can read it.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recorded = mutableListOf<Throwable>()
    val logs = mutableListOf<String>()
    val customKeys = mutableMapOf<String, String>()
    var userId: String? = null
        private set

    fun recordException(throwable: Throwable) {
        synchronized(recorded) { recorded += throwable }
    }

    fun log(message: String) {
        synchronized(logs) { logs += message }
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
