/*
 * Adapts a one-argument Kotlin function to RxJava's Function, and apply returns its result
 * unchanged.
 */
package com.prilelin.client.features.socialinfo.signals.page

import io.reactivex.functions.Function

internal class SignalsPageViewFunctionWrapper<T : Any, R>(
    private val function: kotlin.Function1<T, R>
) : Function<T, R> {
    override fun apply(t: T): R {
        return function.invoke(t)
    }
}
