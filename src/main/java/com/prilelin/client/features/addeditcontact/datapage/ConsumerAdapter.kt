/*
 * Wraps a one-argument Kotlin lambda as an RxJava Consumer, forwarding each accepted value.
 */
package com.prilelin.client.features.addeditcontact.datapage

import io.reactivex.functions.Consumer

private class ConsumerAdapter(private val function: (Any?) -> Unit): Consumer<Any?>
{
    override fun accept(t: Any?) {
        function.invoke(t)
    }
}
