/*
 * Wraps a Kotlin one-argument function as an RxJava Consumer of nullable values.
 */
package com.prilelin.client.features.customactivitydetails

import io.reactivex.functions.Consumer

internal class ConsumerAdapter(private val function: Function1<Any?, Unit>) : Consumer<Any?> {
    override fun accept(t: Any?) = function(t)
}
