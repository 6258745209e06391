/*
 * Adapts a Kotlin function to an RxJava Consumer, handing each value straight to it.
 */
package com.prilelin.client.features.threaddetails

import io.reactivex.functions.Consumer

internal class ConsumerWrapper(private val function: (Any?) -> Unit) : Consumer<Any> {

    override fun accept(t: Any?) {
        function.invoke(t)
    }
}
