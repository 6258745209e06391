/*
 * Wraps a Kotlin one-argument function as an RxJava Function by forwarding apply.
 */
package com.prilelin.client.features.customactivitydetails

internal class FunctionAdapter(private val function: Function1<Any, Any>): io.reactivex.functions.Function<Any, Any> {
    override fun apply(t: Any): Any = function(t)
}
