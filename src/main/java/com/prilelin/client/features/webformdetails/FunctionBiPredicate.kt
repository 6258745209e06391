/*
 * Adapts a Kotlin two-argument lambda to RxJava's BiPredicate, so test simply returns whatever the
 * lambda returns.
 */
package com.prilelin.client.features.webformdetails

import io.reactivex.functions.BiPredicate

class FunctionBiPredicate<T : Any, U : Any>(
    private val function: (T, U) -> @JvmWildcard Boolean,
) : BiPredicate<@JvmWildcard T, @JvmWildcard U> {

    override fun test(t: T, u: U): Boolean = function(t, u)
}
