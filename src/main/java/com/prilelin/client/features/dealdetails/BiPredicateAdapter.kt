/*
 * Wraps a Kotlin two-argument function as an RxJava BiPredicate, passing each test call straight
 * to it.
 */
package com.prilelin.client.features.dealdetails

import io.reactivex.functions.BiPredicate

internal class BiPredicateAdapter<T : Any>(
    private val function: Function2<T, T, Boolean>
) : BiPredicate<T, T> {

    override fun test(t1: T, t2: T): Boolean = function.invoke(t1, t2)
}
