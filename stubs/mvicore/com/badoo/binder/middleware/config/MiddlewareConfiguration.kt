// Stands in for MiddlewareConfiguration of MVICore's binder (com.badoo.binder.middleware.config),
// written from the app's callers: di/AppKoinDi.kt gives a condition and a list of factories, each
// wrapping a consumer, e.g. `listOf { LoggingMiddleware(it) { ... } }`.
package com.badoo.binder.middleware.config

import com.badoo.binder.Connection
import io.reactivex.functions.Consumer

typealias ConsumerMiddlewareFactory = (Consumer<Any>) -> Consumer<Any>

class MiddlewareConfiguration(
    private val condition: WrappingCondition,
    private val factories: List<ConsumerMiddlewareFactory>
) {

    /** The consumer wrapped by each factory in turn when the condition holds, else the consumer. */
    fun <T> applyOn(consumer: Consumer<T>, connection: Connection<*, *>): Consumer<T> {
        if (!condition.shouldWrap(consumer, connection)) return consumer
        @Suppress("UNCHECKED_CAST")
        return factories.fold(consumer as Consumer<Any>) { wrapped, factory -> factory(wrapped) } as Consumer<T>
    }
}
