/*
 * Exposes a Kotlin one-argument function as an RxJava Function, returning whatever it returns for
 * each input.
 */
package com.prilelin.client.features.contactprivacy

import io.reactivex.functions.Function

private class FunctionAdapter<T : Any, R : Any>(private val function: Function1<T, R>) :
    Function<T, R> {
    override fun apply(t: T): R {
        return function.invoke(t)
    }
}
