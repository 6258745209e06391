/*
 * Adapts a two-argument Kotlin function into an RxJava BiPredicate, passing both values straight
 * through to it unchanged.
 */
package com.prilelin.client.features.addmessage

import io.reactivex.functions.BiPredicate

class AddMessageViewBiPredicate(private val function: (Any?, Any?) -> Boolean) : BiPredicate<Any?, Any?> {

    override fun test(first: Any, second: Any): Boolean {
        return function(first, second)
    }
}
