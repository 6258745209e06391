// Stand-in for the OneSignal 5 SDK, written from the app's callers. The served SDK registers the
// device with OneSignal's and Google's push servers (Firebase Messaging), which a run here must not
// reach. This one keeps the state the app sets in memory: the app id, the click listeners and the
// push subscription, which gets a local id when the app opts in.
package com.onesignal

import android.content.Context
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.user.subscriptions.IPushSubscription
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import com.onesignal.user.subscriptions.PushSubscriptionState
import java.util.UUID

object OneSignal {
    var appId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }

    val notifications = Notifications()

    val User = UserManager()

    class Notifications {
        val clickListeners = mutableListOf<INotificationClickListener>()

        /** The user allows notifications. */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = true

        fun addClickListener(listener: INotificationClickListener) {
            clickListeners += listener
        }
    }

    class UserManager {
        val pushSubscription = PushSubscription()
    }

    class PushSubscription : IPushSubscription {
        private val observers = mutableListOf<IPushSubscriptionObserver>()
        override var id: String = ""
            private set
        override var optedIn: Boolean = false
            private set

        fun optIn() = change(true)

        fun optOut() = change(false)

        fun addObserver(observer: IPushSubscriptionObserver) {
            observers += observer
        }

        fun removeObserver(observer: IPushSubscriptionObserver) {
            observers -= observer
        }

        private fun change(optIn: Boolean) {
            val previous = PushSubscriptionState(id, optedIn)
            if (optIn && id.isEmpty()) id = UUID.randomUUID().toString()
            optedIn = optIn
            val state = PushSubscriptionChangedState(previous, PushSubscriptionState(id, optedIn))
            observers.toList().forEach { it.onPushSubscriptionChange(state) }
        }
    }
}
