/*
 * Adapts a Kotlin one-argument function to RxJava Function, returning its result from apply.
 */
package com.prilelin.client.features.contactdatafields.datapage

import io.reactivex.functions.Function

private class FunctionWrapper<T : Any, R : Any>(private val function: Function1<T, R>) : Function<T, R> {
    override fun apply(t: T): R = function(t)
}
