/*
 * Wraps a two-argument Kotlin lambda as an RxJava BiPredicate, forwarding test to it unchanged.
 */
package com.prilelin.client.features.newcontact

import io.reactivex.functions.BiPredicate

internal class BiPredicateAdapter<T1 : Any, T2 : Any>(private val function: (T1, T2) -> Boolean) : BiPredicate<T1, T2> {

    override fun test(t1: T1, t2: T2) = function(t1, t2)
}
