/*
 * Wraps a two-argument Kotlin lambda as an RxJava BiPredicate, forwarding both arguments
 * unchanged.
 */
package com.prilelin.client.features.addeditcontact.datapage

import io.reactivex.functions.BiPredicate

private class BiPredicateAdapter(private val function: (Any?, Any?) -> Boolean): BiPredicate<Any, Any>
{
    override fun test(t1: Any, t2: Any): Boolean {
        return function.invoke(t1, t2)
    }
}
