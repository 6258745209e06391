package com.prilelin.client.features.socialinfo.signals.page

import io.reactivex.functions.BiPredicate

/**
 * Lets a Kotlin two-argument function serve as an RxJava BiPredicate, returning its result
 * unchanged.
 */
internal class SignalsPageViewBiPredicateWrapper<T1 : Any, T2 : Any>(
    private val function: Function2<T1, T2, Boolean>
) : BiPredicate<T1, T2> {
    override fun test(p1: T1, p2: T2): Boolean {
        return function.invoke(p1, p2)
    }
}
