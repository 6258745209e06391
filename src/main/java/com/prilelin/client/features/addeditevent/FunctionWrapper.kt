package com.prilelin.client.features.addeditevent

import io.reactivex.functions.Function

/*
 * FunctionWrapper stands to create wrapper for
 * Function from Kotlin lambda function
 */
class FunctionWrapper(private val function: (Any) -> Any) : Function<Any, Any>  {
    /**
     * Returns the function's result as is, which may be null.
     */
    override fun apply(t: Any): Any = function.invoke(t)
}
