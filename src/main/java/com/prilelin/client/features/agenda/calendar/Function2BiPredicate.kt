/*
 * Adapts a two-argument Kotlin boolean function to an RxJava BiPredicate, passing both values
 * through in the same order.
 */
package com.prilelin.client.features.agenda.calendar

import io.reactivex.functions.BiPredicate

internal class Function2BiPredicate<T : Any, S : Any>(
    private val function: (T, S) -> Boolean
) : BiPredicate<T, S> {

    override fun test(t: T, s: S): Boolean = function(t, s)
}
