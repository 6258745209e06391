/*
 * Adapts a one-argument Kotlin function to RxJava's Consumer by delegating `accept`.
 */
package com.prilelin.client.features.webformrespond.page

import io.reactivex.functions.Consumer

internal class ConsumerWrapper(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) = function(t)
}
