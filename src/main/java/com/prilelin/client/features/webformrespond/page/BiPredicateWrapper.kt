/*
 * Adapts a two-argument Kotlin boolean function to RxJava's BiPredicate by delegating `test` to
 * it.
 */
package com.prilelin.client.features.webformrespond.page

import io.reactivex.functions.BiPredicate

internal class BiPredicateWrapper(private val function: (Any?, Any?) -> Boolean) :
    BiPredicate<Any?, Any?> {
    override fun test(t1: Any, t2: Any): Boolean = function(t1, t2)
}
