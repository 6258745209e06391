package com.prilelin.client.features.addeditcustomactvity

import io.reactivex.functions.Function

/**
 * Wraps a Kotlin lambda as an RxJava Function. Input and output are Any, so any casting happens
 * inside the lambda.
 */
class FunctionAdapter(private val function: (Any) -> Any) : Function<Any, Any> {
    override fun apply(o: Any) = function(o)
}
