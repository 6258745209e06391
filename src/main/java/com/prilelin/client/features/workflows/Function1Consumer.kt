package com.prilelin.client.features.workflows

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin Function1 returning Unit to the Consumer.
 */
internal class Function1Consumer(
    private val function: Function1<Any, Unit>
) : Consumer<Any> {
    /**
     * The Unit result is dropped, so only the function's side effect matters.
     */
    override fun accept(value: Any) {
        function.invoke(value)
    }
}
