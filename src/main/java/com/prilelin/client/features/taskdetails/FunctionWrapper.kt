/*
 * Adapts a one-argument Kotlin lambda over Any into an RxJava Function.
 */
package com.prilelin.client.features.taskdetails

import io.reactivex.functions.Function

class FunctionWrapper(val function: (t: Any) -> Any) : Function<Any, Any> {
    override fun apply(t: Any): Any {
        return function(t)
    }
}
