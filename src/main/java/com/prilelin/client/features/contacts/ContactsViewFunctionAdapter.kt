/*
 * Wraps a Kotlin function as an RxJava Function, so apply returns whatever the wrapped lambda
 * returns.
 */
package com.prilelin.client.features.contacts

import io.reactivex.functions.Function

/*
    Interoperability-only function adapter
     */
    internal class ContactsViewFunctionAdapter<T : Any, R>(
        private val function: (T) -> R
    ) : Function<T, R> {
        override fun apply(t: T): R = function.invoke(t)
    }
