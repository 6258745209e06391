/*
 * Wraps a Kotlin lambda as an RxJava Function, with both types restricted to non-null.
 */
package com.prilelin.client.features.addeditdeal

import io.reactivex.functions.Function

internal class FunctionAdapter<T : Any, R : Any>(private val function: (T) -> R) : Function<T, R> {
    override fun apply(value: T): R = function(value)
}
