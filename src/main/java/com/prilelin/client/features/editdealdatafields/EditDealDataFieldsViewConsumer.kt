/*
 * Adapts a one-argument Kotlin lambda to an RxJava Consumer; accept hands each value straight to
 * it.
 */
package com.prilelin.client.features.editdealdatafields

import io.reactivex.functions.Consumer

private class EditDealDataFieldsViewConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function.invoke(t)
    }
}
