/*
 * Adapts a Kotlin callback to RxJava's Consumer by forwarding each accepted value.
 */
package com.prilelin.client.features.workflowleads

import io.reactivex.functions.Consumer

class WorkflowLeadsViewConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        function.invoke(t)
    }
}
