/*
 * Wraps a Kotlin two-argument boolean function as an RxJava BiPredicate, passing both arguments
 * straight through.
 */
package com.prilelin.client.features.contactprivacy

import io.reactivex.functions.BiPredicate

private class BiPredicateAdapter<T : Any>(private val function: Function2<T, T, Boolean>) :
    BiPredicate<T, T> {
    override fun test(first: T, second: T): Boolean {
        return function.invoke(first, second)
    }
}
