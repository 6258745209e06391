/*
 * Adapts a Kotlin lambda to RxJava's Function so it can be passed to map.
 */
package com.prilelin.client.features.workflowleads

import io.reactivex.functions.Function

class WorkflowLeadsViewFunctionAdapter<T : Any, R : Any>(private val function: (T) -> R) : Function<T, R> {
    override fun apply(t: T): R {
        return function.invoke(t)
    }
}
