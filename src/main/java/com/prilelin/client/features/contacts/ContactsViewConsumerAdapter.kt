/*
 * Wraps a Kotlin function as an RxJava Consumer, forwarding each accepted value to it unchanged.
 */
package com.prilelin.client.features.contacts

import io.reactivex.functions.Consumer

/*
    Interoperability-only function adapter
     */
    internal class ContactsViewConsumerAdapter<T>(
        private val function: (T) -> Unit
    ) : Consumer<T> {
        override fun accept(t: T) = function.invoke(t)
    }
