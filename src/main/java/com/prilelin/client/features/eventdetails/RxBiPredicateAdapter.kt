/*
 * Wraps a two-argument Kotlin function as an RxJava BiPredicate, passing both values straight
 * through.
 */
package com.prilelin.client.features.eventdetails

import io.reactivex.functions.BiPredicate

internal class RxBiPredicateAdapter(private val function: (Any, Any) -> Boolean)
    : BiPredicate<Any, Any> {
    override fun test(s: Any, u: Any): Boolean {
        return function(s, u)
    }
}
