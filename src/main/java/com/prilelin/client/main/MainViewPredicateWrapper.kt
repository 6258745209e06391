/*
 * Adapts a Kotlin boolean function to RxJava's Predicate, forwarding each tested value to it.
 */
package com.prilelin.client.main

import io.reactivex.functions.Predicate

class MainViewPredicateWrapper<T : Any>(private val function: (T) -> Boolean) : Predicate<T> {
    override fun test(t: T): Boolean = function(t)
}
