/*
 * Adapts a Kotlin function to an RxJava Consumer, calling it on each accept.
 */
package com.prilelin.client.features.agenda.calendar

import io.reactivex.functions.Consumer

internal class Function1Consumer<T>(
    private val function: (T) -> Unit
) : Consumer<T> {

    override fun accept(t: T): Unit = function(t)
}
