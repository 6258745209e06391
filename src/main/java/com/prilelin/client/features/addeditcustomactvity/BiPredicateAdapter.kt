package com.prilelin.client.features.addeditcustomactvity

import io.reactivex.functions.BiPredicate

/**
 * Wraps a Kotlin lambda as an RxJava BiPredicate. The types are Any, so any casting happens
 * inside the lambda.
 */
class BiPredicateAdapter(private val function: (Any, Any) -> Boolean) : BiPredicate<Any, Any> {
    override fun test(o: Any, o1: Any) = function(o, o1)
}
