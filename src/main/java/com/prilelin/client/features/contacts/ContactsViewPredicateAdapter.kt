/*
 * Wraps a Kotlin Boolean function as an RxJava Predicate, so test returns the lambda's result
 * directly.
 */
package com.prilelin.client.features.contacts

import io.reactivex.functions.Predicate

/*
    Interoperability-only function adapter
     */
    internal class ContactsViewPredicateAdapter<T : Any>(
        private val function: (T) -> Boolean
    ) : Predicate<T> {
        override fun test(t: T): Boolean = function.invoke(t)
    }
