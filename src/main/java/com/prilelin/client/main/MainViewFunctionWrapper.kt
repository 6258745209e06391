/*
 * Adapts a one-argument Kotlin function to RxJava's Function, returning whatever that function
 * returns.
 */
package com.prilelin.client.main

import io.reactivex.functions.Function

class MainViewFunctionWrapper<T : Any, R : Any>(
    private val function: (T) -> R
) : Function<T, R> {
    override fun apply(t: T): R = function(t)
}
