package com.prilelin.client.features.webformrespond.page

import io.reactivex.functions.Function

/**
 * Adapts a Kotlin function to RxJava's Function; null results pass through unchanged.
 */
internal class FunctionWrapper(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? = function(t)
}
