/*
 * Wraps a one-argument boolean Kotlin lambda as an RxJava Predicate for filtering operators.
 */
package com.prilelin.client.features.choosecontacts

import io.reactivex.functions.Predicate

internal class PredicateAdapter<T : Any>(private val function: (T) -> Boolean) : Predicate<T> {
    override fun test(t: T): Boolean {
        return function(t)
    }
}
