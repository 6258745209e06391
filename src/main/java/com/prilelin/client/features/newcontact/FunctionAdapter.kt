/*
 * Wraps a one-argument Kotlin lambda as an RxJava Function, forwarding apply unchanged.
 */
package com.prilelin.client.features.newcontact

import io.reactivex.functions.Function

internal class FunctionAdapter<T : Any, R : Any>(private val function: (T) -> R) : Function<T, R> {

    override fun apply(value: T) = function(value)
}
