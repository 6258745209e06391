/*
 * Adapts a Kotlin one-argument function to an RxJava Function, returning its result.
 */
package com.prilelin.client.features.addedittask

import io.reactivex.functions.Function

private class Function1Function(
    private val function: Function1<Any, Any>
) : Function<Any, Any> {
    override fun apply(t: Any): Any = function(t)
}
