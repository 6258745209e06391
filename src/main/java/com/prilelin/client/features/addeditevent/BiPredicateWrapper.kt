package com.prilelin.client.features.addeditevent

import io.reactivex.functions.BiPredicate

/*
 * BiPredicateWrapper stands to create wrapper for
 * BiPredicate from Kotlin function
 */
class BiPredicateWrapper(private val function: (Any, Any) -> Boolean) : BiPredicate<Any, Any> {
    /**
     * Returns the function's result unchanged; exceptions from the function propagate.
     */
    override fun test(t: Any, u: Any): Boolean = function.invoke(t, u)
}
