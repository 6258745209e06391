package com.prilelin.client.common.sharedfeature

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.functions.Consumer

/**
 * The app-wide channel for results between screens. A screen's Bindings bind its news into it
 * (`feature.news to sharedFeature using { ... }`), and the screen that waits for a result listens
 * under its own event id with setSharedEventListener. An event reaches only the listeners that are
 * registered when it is sent; it is not kept for later ones.
 */
class SharedFeature : Consumer<SharedEvent>, SharedEventOwner {

    private val events = PublishRelay.create<SharedEvent>()

    override val sharedEvents: Observable<SharedEvent> = events

    override fun accept(event: SharedEvent) {
        events.accept(event)
    }
}

/**
 * Calls [listener] with the id and the event for every shared event sent under [eventId], from now
 * until [lifecycleOwner] is destroyed. A screen in the back stack keeps listening, so the results of
 * the screens it opened reach it before it shows again.
 */
fun SharedEventOwner.setSharedEventListener(
    eventId: String?,
    lifecycleOwner: LifecycleOwner,
    listener: (String, SharedEvent) -> Unit
) {
    val lifecycle = lifecycleOwner.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    val disposable = sharedEvents
        .filter { it.eventId == eventId }
        .subscribe { listener(it.eventId, it) }
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposable.dispose()
                source.lifecycle.removeObserver(this)
            }
        }
    })
}
