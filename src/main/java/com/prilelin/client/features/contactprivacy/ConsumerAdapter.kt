/*
 * Exposes a Kotlin one-argument function as an RxJava Consumer, calling it for each accepted
 * value.
 */
package com.prilelin.client.features.contactprivacy

import io.reactivex.functions.Consumer

private class ConsumerAdapter<T : Any>(private val function: Function1<T, Unit>) : Consumer<T> {
    override fun accept(t: T) {
        function.invoke(t)
    }
}
