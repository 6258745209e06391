package com.prilelin.client.features.addeditevent

import io.reactivex.functions.Consumer

/*
 * ConsumerWrapper stands to create wrapper for
 * Consumer from Kotlin lambda function
 */
class ConsumerWrapper(private val function: (Any?) -> Unit) : Consumer<Any?> {
    /**
     * Passes each value, including null, to the function unchanged.
     */
    override fun accept(t: Any?) = function.invoke(t)
}
