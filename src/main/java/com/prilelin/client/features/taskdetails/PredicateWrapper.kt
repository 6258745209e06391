/*
 * Adapts a one-argument Kotlin lambda over Any into an RxJava Predicate.
 */
package com.prilelin.client.features.taskdetails

import io.reactivex.functions.Predicate

class PredicateWrapper(val function: (t: Any) -> Boolean) : Predicate<Any> {
    override fun test(t: Any): Boolean {
        return function(t)
    }
}
