/*
 * Adapts a one-argument Kotlin lambda to an RxJava Function, returning whatever the lambda
 * produces.
 */
package com.prilelin.client.features.editdealdatafields

import io.reactivex.functions.Function

private class EditDealDataFieldsViewFunction(private val function: (Any?) -> Any) : Function<Any?, Any?> {
    override fun apply(t: Any): Any = function.invoke(t)
}
