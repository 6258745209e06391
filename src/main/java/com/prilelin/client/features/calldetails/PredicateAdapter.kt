package com.prilelin.client.features.calldetails

import io.reactivex.functions.Predicate

/**
 * Adapts Kotlin function to Java Predicate.
 */
internal class PredicateAdapter<T : Any>(private val function: (T) -> Boolean)
    : Predicate<T> {
    /**
     * Returning false drops the item when used with RxJava filter.
     */
    override fun test(value: T) = function(value)
}
