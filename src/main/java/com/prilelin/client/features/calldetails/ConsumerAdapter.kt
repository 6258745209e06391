package com.prilelin.client.features.calldetails

import io.reactivex.functions.Consumer

/**
 * Adapts Kotlin function with one argument to Java Consumer.
 */
internal class ConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Lets a Kotlin lambda serve as an RxJava subscribe callback.
     */
    override fun accept(value: T) {
        function(value)
    }
}
