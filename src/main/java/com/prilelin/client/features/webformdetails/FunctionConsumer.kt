/*
 * Wraps a Kotlin one-argument lambda as an RxJava Consumer, so accept forwards each value to it.
 */
package com.prilelin.client.features.webformdetails

import io.reactivex.functions.Consumer

class FunctionConsumer<T : Any>(
    private val function: (T) -> @JvmWildcard Unit,
) : Consumer<@JvmWildcard T> {

    override fun accept(t: T) = function(t)
}
