/*
 * Wraps a Kotlin two-argument lambda as an RxJava BiPredicate whose test returns the lambda's
 * result.
 */
package com.prilelin.client.features.addeditnewdeal

import io.reactivex.functions.BiPredicate

internal class BiPredicateAdapter<T1 : Any, T2 : Any>(private val function: (T1, T2) -> Boolean) : BiPredicate<T1, T2> {
    override fun test(t1: T1, t2: T2) = function(t1, t2)
}
