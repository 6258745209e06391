package com.prilelin.client.features.calldetails

import io.reactivex.functions.BiPredicate

/**
 * Adapts Kotlin function with two arguments to Java BiPredicate.
 */
internal class BiPredicateAdapter<T1 : Any, T2 : Any>(private val function: (T1, T2) -> Boolean)
        : BiPredicate<T1, T2> {
    /**
     * Lets a Kotlin lambda act as an RxJava comparer, e.g. for distinctUntilChanged.
     */
    override fun test(first: T1, second: T2) = function(first, second)
}
