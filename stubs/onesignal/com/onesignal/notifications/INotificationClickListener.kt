// Stand-in for OneSignal's notification click API (see stubs/onesignal/com/onesignal/OneSignal.kt),
// written from the app's callers.
package com.onesignal.notifications

import org.json.JSONObject

fun interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}

interface INotificationClickEvent {
    val notification: INotification
}

interface INotification {
    val additionalData: JSONObject?
}
