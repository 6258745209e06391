/*
 * Wraps a Kotlin function as an RxJava Consumer that passes each value straight through.
 */
package com.prilelin.client.features.newdealdetails

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(val function: (T)->Unit) : Consumer<T>{
    override fun accept(t: T) {
        function(t)
    }
}
