/*
 * Adapts a Kotlin function returning Unit to RxJava's Consumer, passing each accepted value to it.
 */
package com.prilelin.client.main

import io.reactivex.functions.Consumer

class MainViewConsumerWrapper<T : Any>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = function(t)
}
