// Stands in for MVICore's LoggingMiddleware (com.badoo.mvicore.consumer.middleware), written from
// the app's callers: di/AppKoinDi.kt wraps every binder consumer in one, logging through
// `{ Log.d("Nimble", it) }`.
package com.badoo.mvicore.consumer.middleware

import com.badoo.binder.middleware.base.ConsumerMiddleware
import io.reactivex.functions.Consumer

/** Hands [log] a line for each element before the wrapped consumer gets it. */
class LoggingMiddleware<T>(
    wrapped: Consumer<T>,
    private val log: (String) -> Unit
) : ConsumerMiddleware<T>(wrapped) {

    override fun onElement(element: T) {
        log("$element -> $wrapped")
    }
}
