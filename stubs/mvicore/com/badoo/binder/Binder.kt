// Stands in for the Binder of MVICore's binder (com.badoo.binder), written from the app's callers
// (AndroidBindings and the *Bindings classes): it keeps the connections it is given and holds them
// subscribed from ON_CREATE to ON_DESTROY of the lifecycle, or at once when it has no lifecycle.
// The callers bind as `binder.bind(a to b using { ... })`, `binder bind (a to b using { ... })` and
// `binder.bind(a to b) { ... }`.
package com.badoo.binder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.middleware.config.Middlewares
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class Binder(private val lifecycle: Lifecycle? = null) : Disposable {

    private val connections = mutableListOf<Connection<*, *>>()
    private var subscriptions = CompositeDisposable()
    private var isActive = lifecycle == null
    private var disposed = false

    private val lifecycleObserver = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> connect()
            Lifecycle.Event.ON_DESTROY -> disconnect()
            else -> Unit
        }
    }

    init {
        lifecycle?.addObserver(lifecycleObserver)
    }

    infix fun <Out, In> bind(connection: Connection<Out, In>) {
        if (disposed) return
        connections.add(connection)
        if (isActive) {
            subscriptions.add(subscribe(connection))
        }
    }

    fun <Out, In> bind(connection: Pair<ObservableSource<out Out>, Consumer<in In>>, transformer: (Out) -> In?) {
        bind(connection using transformer)
    }

    private fun connect() {
        if (isActive || disposed) return
        isActive = true
        subscriptions = CompositeDisposable()
        connections.forEach { subscriptions.add(subscribe(it)) }
    }

    private fun disconnect() {
        isActive = false
        subscriptions.dispose()
    }

    private fun <Out, In> subscribe(connection: Connection<Out, In>): Disposable {
        val consumer = Middlewares.wrap(connection.to, connection)
        return Observable.wrap(connection.from)
            .subscribe { element -> connection.connector(element)?.let { consumer.accept(it) } }
    }

    override fun dispose() {
        disposed = true
        lifecycle?.removeObserver(lifecycleObserver)
        disconnect()
        connections.clear()
    }

    override fun isDisposed(): Boolean = disposed
}
