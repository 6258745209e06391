/*
 * Wraps a Kotlin lambda as an RxJava Consumer, passing each accepted value to it unchanged.
 */
package com.prilelin.client.features.addeditdeal

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(value: T) {
        function(value)
    }
}
