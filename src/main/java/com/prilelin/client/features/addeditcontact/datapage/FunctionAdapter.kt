/*
 * Wraps a Kotlin lambda as an RxJava Function, returning the lambda's result unchanged.
 */
package com.prilelin.client.features.addeditcontact.datapage

import io.reactivex.functions.Function

private class FunctionAdapter(private val function: (Any) -> Any): Function<Any, Any>
{
    override fun apply(t: Any): Any {
        return function.invoke(t)
    }
}
