/*
 * Wraps a Kotlin two-argument function as an RxJava BiPredicate, so test forwards both arguments
 * and returns the function's result.
 */
package com.prilelin.client.features.customactivitydetails

import io.reactivex.functions.BiPredicate

internal class BiPredicateAdapter(private val function: Function2<@kotlin.ParameterName(name = "t1") Any, @kotlin.ParameterName(name = "t2") Any, Boolean>): BiPredicate<Any, Any> {
    override fun test(t1: Any, t2: Any): Boolean = function(t1, t2)
}
