package com.prilelin.client.common.navigation

import io.reactivex.functions.Consumer

/**
 * Receives the navigation events of every screen. Bindings connect a feature's news to it with
 * `binder.bind(feature.news to coordinator using { ... })`, so a news mapped to null sends nothing.
 */
interface Coordinator : Consumer<NavigationEvent>
