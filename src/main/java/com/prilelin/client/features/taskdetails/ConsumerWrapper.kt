/*
 * Adapts a one-argument Kotlin lambda over Any into an RxJava Consumer.
 */
package com.prilelin.client.features.taskdetails

import io.reactivex.functions.Consumer

class ConsumerWrapper(val function: (o: Any) -> Unit) : Consumer<Any> {
    override fun accept(o: Any) {
        function(o)
    }
}
