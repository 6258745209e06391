/*
 * Adapts a Kotlin two-argument Boolean function to an RxJava BiPredicate by forwarding test.
 */
package com.prilelin.client.features.addedittask

import io.reactivex.functions.BiPredicate

private class Function2BiPredicate(
    private val function: Function2<Any, Any, Boolean>
) : BiPredicate<Any, Any> {
    override fun test(t1: Any, t2: Any): Boolean = function(t1, t2)
}
