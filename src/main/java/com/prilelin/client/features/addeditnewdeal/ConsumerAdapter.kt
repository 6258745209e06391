/*
 * Wraps a Kotlin one-argument lambda as an RxJava Consumer that passes each value to it.
 */
package com.prilelin.client.features.addeditnewdeal

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = function(t)
}
