/*
 * Wraps a one-argument Kotlin lambda as an RxJava Consumer, forwarding accept.
 */
package com.prilelin.client.features.newcontact

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {

    override fun accept(value: T) = function(value)
}
