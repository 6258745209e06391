// Stands in for the consumer middleware of MVICore's binder (com.badoo.binder.middleware), written
// from the app's callers (di/AppKoinDi.kt wraps each binder consumer in a LoggingMiddleware): a
// consumer that sees every element before the consumer it wraps gets it.
package com.badoo.binder.middleware.base

import io.reactivex.functions.Consumer

abstract class ConsumerMiddleware<T>(protected val wrapped: Consumer<T>) : Consumer<T> {

    protected abstract fun onElement(element: T)

    override fun accept(element: T) {
        onElement(element)
        wrapped.accept(element)
    }
}
