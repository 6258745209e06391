/*
 * Adapts a one-argument Boolean lambda to an RxJava Predicate; test returns the lambda's result
 * unchanged.
 */
package com.prilelin.client.features.editdealdatafields

import io.reactivex.functions.Predicate

private class EditDealDataFieldsViewPredicate(private val function: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any): Boolean = function.invoke(t)
}
