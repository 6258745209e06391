/*
 * Wraps a Kotlin two-argument boolean lambda as an RxJava BiPredicate so operators can take it.
 */
package com.prilelin.client.features.choosecontacts

import io.reactivex.functions.BiPredicate

internal class BiPredicateAdapter<T : Any, U : Any>(private val function: (T, U) -> Boolean) :
    BiPredicate<T, U> {
    override fun test(t1: T, t2: U): Boolean {
        return function(t1, t2)
    }
}
