/*
 * Adapts a Kotlin boolean function into an RxJava Predicate by passing each test call to it.
 */
package com.prilelin.client.features.customactivitydetails

import io.reactivex.functions.Predicate

private class FunctionPredicate<T : Any>(private val function: (T) -> Boolean) : Predicate<T> {

    override fun test(t: T) = function.invoke(t)
}
