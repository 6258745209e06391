package com.prilelin.client.features.webformrespond.page

import io.reactivex.functions.Function

/**
 * Adapts a Kotlin function to RxJava's Function; RxJava takes no null, so a null result fails.
 */
internal class FunctionWrapper(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(t: Any): Any = function(t)!!
}
