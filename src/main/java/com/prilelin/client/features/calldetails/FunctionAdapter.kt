package com.prilelin.client.features.calldetails

import io.reactivex.functions.Function

/**
 * Adapts Kotlin function with one argument to Java Function.
 */
internal class FunctionAdapter<T1 : Any, T2 : Any>(private val function: (T1) -> T2) : Function<T1, T2> {
    /**
     * The result passes through unchanged; RxJava 2 treats a null result from map as an error.
     */
    override fun apply(value: T1) = function(value)
}
