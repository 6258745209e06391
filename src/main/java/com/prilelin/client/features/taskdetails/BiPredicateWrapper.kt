/*
 * Adapts a two-argument Kotlin lambda over Any into an RxJava BiPredicate by forwarding test to
 * it.
 */
package com.prilelin.client.features.taskdetails

import io.reactivex.functions.BiPredicate

class BiPredicateWrapper(val function: (o1: Any, o2: Any) -> Boolean) : BiPredicate<Any, Any> {
    override fun test(o1: Any, o2: Any): Boolean {
        return function(o1, o2)
    }
}
