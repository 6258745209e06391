/*
 * Wraps a Kotlin one-argument function as an RxJava Function, returning its result from apply.
 */
package com.prilelin.client.features.dealdetails

import io.reactivex.functions.Function

internal class FunctionAdapter<T : Any, R : Any>(
    private val function: Function1<T, R>
) : Function<T, R> {

    override fun apply(t: T) = function.invoke(t)
}
