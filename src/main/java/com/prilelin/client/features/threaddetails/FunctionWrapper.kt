package com.prilelin.client.features.threaddetails

import io.reactivex.functions.Function

/**
 * Adapts a Kotlin function to an RxJava [Function].
 */
internal class FunctionWrapper(private val function: (Any?) -> Any) : Function<Any, Any> {

    /**
     * The result must be non-null, as the wrapped function's type requires.
     */
    override fun apply(t: Any): Any {
        return function.invoke(t)
    }
}
