/*
 * Wraps a Kotlin lambda as an RxJava Consumer whose input type also admits null values.
 */
package com.prilelin.client.features.addeditcustomactvity

import io.reactivex.functions.Consumer

class ConsumerAdapter(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(o: Any?) = function(o)
}
