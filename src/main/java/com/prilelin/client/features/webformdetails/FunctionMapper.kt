/*
 * Exposes a Kotlin lambda as an RxJava Function, so apply returns whatever the lambda maps its
 * input to.
 */
package com.prilelin.client.features.webformdetails

import io.reactivex.functions.Function

class FunctionMapper<T : Any, R : Any>(
    private val function: (@JvmWildcard T) -> @JvmWildcard R,
) : Function<@JvmWildcard T, @JvmWildcard R> {

    override fun apply(t: T) = function(t)
}
