/*
 * Adapts a Kotlin function to an RxJava Function; apply simply calls it.
 */
package com.prilelin.client.features.agenda.calendar

import io.reactivex.functions.Function

internal class Function1Mapper<T : Any, R : Any>(
    private val function: (T) -> R
) : Function<T, R> {

    override fun apply(t: T): R = function(t)
}
