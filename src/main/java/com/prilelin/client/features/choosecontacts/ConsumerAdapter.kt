/*
 * Wraps a one-argument Kotlin lambda as an RxJava Consumer; nullable types are allowed.
 */
package com.prilelin.client.features.choosecontacts

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T : Any?>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        return function(t)
    }
}
