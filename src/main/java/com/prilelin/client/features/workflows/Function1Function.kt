package com.prilelin.client.features.workflows

import io.reactivex.functions.Function

/**
 * Adapts a Kotlin Function1 returning an object value to the Function.
 */
internal class Function1Function(private val function: Function1<Any, Any>) : Function<Any, Any> {
    /**
     * Returns the wrapped function's result as is, with no cast or check.
     */
    override fun apply(value: Any): Any {
        return function.invoke(value)
    }
}
