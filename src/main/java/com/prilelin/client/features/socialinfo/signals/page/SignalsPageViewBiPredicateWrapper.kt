/*
 * Adapts a two-argument Kotlin Boolean function to RxJava's BiPredicate by forwarding both
 * arguments unchanged.
 */
package com.prilelin.client.features.socialinfo.signals.page

import io.reactivex.functions.BiPredicate

internal class SignalsPageViewBiPredicateWrapper<T1 : Any, T2 : Any>(
    private val function: Function2<T1, T2, Boolean>
) : BiPredicate<T1, T2> {
    override fun test(first: T1, second: T2): Boolean {
        return function.invoke(first, second)
    }
}
