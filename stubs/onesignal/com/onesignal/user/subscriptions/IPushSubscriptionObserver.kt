// Stand-in for OneSignal's push subscription API (see stubs/onesignal/com/onesignal/OneSignal.kt),
// written from the app's callers.
package com.onesignal.user.subscriptions

fun interface IPushSubscriptionObserver {
    fun onPushSubscriptionChange(state: PushSubscriptionChangedState)
}

interface IPushSubscription {
    val id: String
    val optedIn: Boolean
}

class PushSubscriptionState(override val id: String, override val optedIn: Boolean) : IPushSubscription

class PushSubscriptionChangedState(val previous: PushSubscriptionState, val current: PushSubscriptionState)
