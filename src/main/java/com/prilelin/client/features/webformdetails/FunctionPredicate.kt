/*
 * Wraps a one-argument Kotlin lambda as an RxJava Predicate whose test returns the lambda's
 * result.
 */
package com.prilelin.client.features.webformdetails

import io.reactivex.functions.Predicate

class FunctionPredicate<T : Any>(
    private val function: (T) -> @JvmWildcard Boolean,
) : Predicate<@JvmWildcard T> {

    override fun test(t: T): Boolean = function(t)
}
