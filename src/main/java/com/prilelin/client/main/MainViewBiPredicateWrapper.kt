/*
 * Adapts a two-argument Kotlin boolean function to RxJava's BiPredicate, forwarding both arguments
 * and returning its result.
 */
package com.prilelin.client.main

import io.reactivex.functions.BiPredicate

class MainViewBiPredicateWrapper<T : Any, K : Any>(
    private val function: (T, K) -> Boolean
) : BiPredicate<T, K> {
    override fun test(t: T, u: K): Boolean = function(t, u)
}
