/*
 * Wraps a Kotlin function as an RxJava Function; apply returns the function's result unchanged.
 */
package com.prilelin.client.features.newdealdetails

import io.reactivex.functions.Function

internal class FunctionAdapter<T : Any, R : Any>(val function: (T)->R) : Function<T, R> {
    override fun apply(t: T): R {
        return function(t)
    }
}
