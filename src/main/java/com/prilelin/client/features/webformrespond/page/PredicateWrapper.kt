/*
 * Adapts a one-argument Kotlin boolean function to RxJava's Predicate by delegating `test`.
 */
package com.prilelin.client.features.webformrespond.page

import io.reactivex.functions.Predicate

internal class PredicateWrapper(private val function: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any): Boolean = function(t)
}
