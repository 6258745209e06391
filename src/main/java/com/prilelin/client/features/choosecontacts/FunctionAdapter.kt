/*
 * Wraps a one-argument Kotlin lambda as an RxJava Function, as used by map in the toolbar streams.
 */
package com.prilelin.client.features.choosecontacts

import io.reactivex.functions.Function

internal class FunctionAdapter<T : Any, R : Any?>(private val function: (T) -> R) : Function<T, R> {
    override fun apply(t: T): R {
        return function(t)
    }
}
