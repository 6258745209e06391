/*
 * Wraps a Kotlin one-argument lambda as an RxJava Function that returns the lambda's result for
 * each input.
 */
package com.prilelin.client.features.addeditnewdeal

import io.reactivex.functions.Function

internal class FunctionAdapter<T1 : Any, T2 : Any>(private val function: (T1) -> T2) : Function<T1, T2> {
    override fun apply(t: T1) = function(t)
}
