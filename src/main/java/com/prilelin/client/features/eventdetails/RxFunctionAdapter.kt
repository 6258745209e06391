/*
 * Wraps a Kotlin function as an RxJava Function, returning its result unchanged for each value.
 */
package com.prilelin.client.features.eventdetails

import io.reactivex.functions.Function

internal class RxFunctionAdapter(private val function: (Any) -> Any) : Function<Any, Any> {
    override fun apply(t: Any): Any {
        return function(t)
    }
}
