/*
 * Wraps a one-argument Kotlin function as an RxJava Consumer, forwarding each value.
 */
package com.prilelin.client.features.eventdetails

import io.reactivex.functions.Consumer

internal class RxConsumerAdapter(private val function: (Any) -> Unit) : Consumer<Any> {
    override fun accept(t: Any) {
        function(t)
    }
}
