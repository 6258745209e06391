// Stands in for WrappingCondition of MVICore's binder (com.badoo.binder.middleware.config), written
// from the app's callers: di/AppKoinDi.kt uses WrappingCondition.Always.
package com.badoo.binder.middleware.config

import com.badoo.binder.Connection

/** Says whether a configuration's middlewares wrap the consumer of a connection. */
interface WrappingCondition {

    fun shouldWrap(target: Any, connection: Connection<*, *>): Boolean

    /** Wraps every consumer. */
    object Always : WrappingCondition {
        override fun shouldWrap(target: Any, connection: Connection<*, *>): Boolean = true
    }
}
