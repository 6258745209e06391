// Stands in for the Connection of MVICore's binder (com.badoo.binder), written from the app's
// callers: `binder.bind(source to consumer using { element -> ... })`, also written
// `binder.bind(using(source to consumer) { element -> ... })`, where a null from the transformer
// means nothing is sent.
package com.badoo.binder

import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer

/** What a Binder subscribes: every element of [from], passed through [connector], goes to [to]. */
class Connection<Out, In>(
    val from: ObservableSource<out Out>,
    val to: Consumer<in In>,
    val connector: (Out) -> In?
) {
    override fun toString(): String = "$from -> $to"
}

infix fun <Out, In> Pair<ObservableSource<out Out>, Consumer<in In>>.using(transformer: (Out) -> In?): Connection<Out, In> =
    Connection(first, second, transformer)

@JvmName("usingPair")
fun <Out, In> using(connection: Pair<ObservableSource<out Out>, Consumer<in In>>, transformer: (Out) -> In?): Connection<Out, In> =
    connection using transformer
