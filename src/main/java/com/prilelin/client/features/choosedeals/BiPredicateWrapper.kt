/*
 * Adapts a two-argument Kotlin lambda to RxJava's BiPredicate, passing both arguments straight
 * through.
 */
package com.prilelin.client.features.choosedeals

import io.reactivex.functions.BiPredicate

internal class BiPredicateWrapper(private val function: (Any?, Any?) -> Boolean) : BiPredicate<Any?, Any?> {
  override fun test(t1: Any, t2: Any) = function(t1, t2)
}
