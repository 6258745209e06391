/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer by forwarding accept.
 */
package com.prilelin.client.features.addedittask

import io.reactivex.functions.Consumer

private class Function1Consumer(
    private val function: Function1<Any, Unit>
) : Consumer<Any> {
    override fun accept(t: Any) = function(t)
}
