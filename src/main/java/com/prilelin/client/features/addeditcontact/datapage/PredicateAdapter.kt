/*
 * Wraps a one-argument Kotlin lambda as an RxJava Predicate, forwarding each tested value.
 */
package com.prilelin.client.features.addeditcontact.datapage

import io.reactivex.functions.Predicate

private class PredicateAdapter(private val function: (Any?) -> Boolean): Predicate<Any>
{
    override fun test(t: Any): Boolean {
        return function.invoke(t)
    }
}
