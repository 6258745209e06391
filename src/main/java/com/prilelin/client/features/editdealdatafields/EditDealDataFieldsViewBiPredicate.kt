/*
 * Adapts a two-argument Kotlin lambda to an RxJava BiPredicate, so test passes both values to the
 * lambda and returns its Boolean.
 */
package com.prilelin.client.features.editdealdatafields

import io.reactivex.functions.BiPredicate

// --------------------------------------
// Function types converter
// --------------------------------------

private class EditDealDataFieldsViewBiPredicate(private val function: (Any?, Any?) -> Boolean) :
    BiPredicate<Any?, Any?> {
    override fun test(t1: Any, t2: Any): Boolean = function.invoke(t1, t2)
}
