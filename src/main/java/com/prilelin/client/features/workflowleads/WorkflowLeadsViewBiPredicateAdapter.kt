/*
 * Adapts a Kotlin two-argument lambda to RxJava's BiPredicate by passing both arguments straight
 * to it.
 */
package com.prilelin.client.features.workflowleads

import io.reactivex.functions.BiPredicate

class WorkflowLeadsViewBiPredicateAdapter<T : Any, U : Any>(private val function: (T, U) -> Boolean) : BiPredicate<T, U> {
    override fun test(t: T, u: U): Boolean {
        return function.invoke(t, u)
    }
}
