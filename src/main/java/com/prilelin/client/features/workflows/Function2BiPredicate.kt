package com.prilelin.client.features.workflows

import io.reactivex.functions.BiPredicate

/**
 * Adapts a Kotlin Function2 returning a boolean value to the BiPredicate.
 */
internal class Function2BiPredicate(private val function: Function2<Any, Any, Boolean>) :
    BiPredicate<Any, Any> {
    /**
     * Exceptions from the wrapped function reach the RxJava caller unchanged.
     */
    override fun test(value: Any, value1: Any): Boolean {
        return function.invoke(value, value1)
    }
}
