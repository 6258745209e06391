// Stands in for MVICore's Feature interface (com.badoo.mvicore.feature), written from the app's
// callers: bindings connect a feature as the source of its states and the consumer of its wishes,
// and bind its news to coordinators, the shared feature and analytics.
package com.badoo.mvicore.feature

import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

interface Feature<Wish : Any, State : Any, News : Any> : Consumer<Wish>, ObservableSource<State>, Disposable {

    /** The current state; a new subscriber gets it at once. */
    val state: State

    /** One-off events, delivered to those subscribed when they happen. */
    val news: ObservableSource<News>
}
