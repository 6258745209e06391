// Stand-in for Intercom's user registration (see stubs/intercom/io/intercom/android/sdk/Intercom.kt),
// written from the app's callers.
package io.intercom.android.sdk.identity

class Registration {
    var userId: String? = null
        private set
    var email: String? = null
        private set

    fun withUserId(userId: String): Registration = apply { this.userId = userId }

    fun withEmail(email: String): Registration = apply { this.email = email }
}
