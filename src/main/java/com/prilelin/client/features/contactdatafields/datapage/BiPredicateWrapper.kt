/*
 * Adapts a Kotlin two-argument function to the RxJava BiPredicate interface by forwarding test to
 * it.
 */
package com.prilelin.client.features.contactdatafields.datapage

import io.reactivex.functions.BiPredicate

private class BiPredicateWrapper<T1 : Any, T2 : Any>(private val function: Function2<T1, T2, Boolean>) : BiPredicate<T1, T2> {
    override fun test(t1: T1, t2: T2): Boolean = function(t1, t2)
}
