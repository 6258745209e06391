package com.prilelin.client.rx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

/**
 * Handles the errors that RxJava can't deliver, for example a failed request whose subscriber was
 * already disposed when its screen closed. Without a handler RxJava throws them on the thread they
 * occur on and the app crashes; here they are recorded in Crashlytics and dropped.
 */
object RxErrorHandler {

    fun setErrorHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            val cause = if (error is UndeliverableException) error.cause ?: error else error
            FirebaseCrashlytics.getInstance().recordException(cause)
        }
    }
}
