/*
 * Adapts a one-argument Kotlin function to RxJava's Consumer; accept just invokes it with the
 * element.
 */
package com.prilelin.client.features.socialinfo.signals.page

import io.reactivex.functions.Consumer

internal class SignalsPageViewConsumerWrapper<T : Any>(
    private val function: Function1<T, Unit>
) : Consumer<T> {
    override fun accept(element: T) {
        function.invoke(element)
    }
}
