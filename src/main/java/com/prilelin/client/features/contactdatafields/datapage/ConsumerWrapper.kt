/*
 * Adapts a Kotlin one-argument function to RxJava Consumer, discarding whatever the function
 * returns.
 */
package com.prilelin.client.features.contactdatafields.datapage

import io.reactivex.functions.Consumer

private class ConsumerWrapper<T : Any>(private val function: Function1<T, Any?>) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
