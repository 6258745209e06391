/*
 * Wraps a Kotlin one-argument function as an RxJava Consumer, passing each value through.
 */
package com.prilelin.client.features.dealdetails

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T : Any>(
    private val function: Function1<T, Unit>
) : Consumer<T> {

    override fun accept(value: T) {
        function.invoke(value)
    }
}
