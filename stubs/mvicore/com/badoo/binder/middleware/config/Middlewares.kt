// Stands in for Middlewares of MVICore's binder (com.badoo.binder.middleware.config), written from
// the app's callers: di/AppKoinDi.kt adds to `Middlewares.configurations`, and every Binder wraps
// the consumer of each connection it subscribes with the configurations present at that time.
package com.badoo.binder.middleware.config

import com.badoo.binder.Connection
import io.reactivex.functions.Consumer

object Middlewares {

    val configurations: MutableList<MiddlewareConfiguration> = mutableListOf()

    fun <T> wrap(consumer: Consumer<T>, connection: Connection<*, *>): Consumer<T> =
        configurations.fold(consumer) { wrapped, configuration -> configuration.applyOn(wrapped, connection) }
}
