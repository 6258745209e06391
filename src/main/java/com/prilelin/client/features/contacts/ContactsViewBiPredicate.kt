/*
 * Adapts a two-argument Kotlin function into an RxJava BiPredicate; test passes both values
 * straight to it and returns its result.
 */
package com.prilelin.client.features.contacts

import io.reactivex.functions.BiPredicate

internal class ContactsViewBiPredicate(private val function: (Any?, Any?) -> Boolean): BiPredicate<Any?, Any?> {
    override fun test(t1: Any, t2: Any) = function(t1, t2)
}
