/*
 * Adapts a Kotlin boolean function to an RxJava Predicate; test simply calls it.
 */
package com.prilelin.client.features.agenda.calendar

import io.reactivex.functions.Predicate

internal class Function1Predicate<T : Any>(
    private val function: (T) -> Boolean
) : Predicate<T> {

    override fun test(t: T): Boolean = function(t)
}
