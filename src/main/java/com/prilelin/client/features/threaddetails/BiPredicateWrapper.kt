package com.prilelin.client.features.threaddetails

import io.reactivex.functions.BiPredicate

/**
 * Adapts a Kotlin function to an RxJava [BiPredicate].
 */
internal class BiPredicateWrapper(private val function: Function2<Any?, Any?, Boolean>) : BiPredicate <Any, Any> {

    override fun test(t1: Any, t2: Any): Boolean {
        return function.invoke(t1, t2)
    }
}
