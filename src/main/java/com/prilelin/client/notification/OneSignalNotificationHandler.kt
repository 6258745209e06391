/*
 * Builds the OneSignal click listener that turns a tapped notification into a MainActivity screen
 * plus, in most branches, an analytics event. The notification's additional data is parsed with
 * Gson into a payload, and its fields are checked in a fixed priority: tracked id, then message
 * id, then an event type and id pair that handleNotificationType routes. The text "null" counts as
 * absent, the same as null or empty. When no route matches, or a step throws, the main screen
 * opens without a target.
 */
package com.prilelin.client.notification

import android.content.Context
import com.google.gson.Gson
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationPayloadEntity
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.main.MainActivity
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

fun getNotificationOpenHandler(applicationContext: Context, analyticsSender: AnalyticsSender): INotificationClickListener {
    return INotificationClickListener { event ->
        try {
            println("NOTIF: " + event.notification.additionalData)

            // The payload is destructured into its first two components, one holding tracking,
            // message and response ids and one holding the event type and id; either may be null,
            // which the safe calls below absorb.
            val (data, eventData) = Gson().fromJson(
                event.notification.additionalData.toString(),
                NotificationPayloadEntity::class.java
            )
            val trackedContactEvent = data?.trackedId
            val messageIdEvent = data?.messageId
            val responseId = data?.responseId
            val eventType = eventData?.type
            val eventId = eventData?.id

            // check if opens notification
            if (!trackedContactEvent.isNullOrEmpty() && trackedContactEvent != "null") {
                // A tracked id wins even when a message id is also present: with trackedId "42"
                // and messageId "7", tracking history opens with message 7 passed along, not the
                // email view.
                analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.MessageOpens.toString()))
                MainActivity.start(
                    applicationContext,
                    MainActivity.getTrackHistoryIntent(
                        context = applicationContext,
                        trackedId = trackedContactEvent,
                        messageId = messageIdEvent,
                        subject = applicationContext.getString(R.string.tracking_history)
                    )
                )
                // check if opens email
            } else if (!messageIdEvent.isNullOrEmpty() && messageIdEvent != "null") {
                // Reached only without a usable tracked id, yet logged under the same notification
                // type as that branch.
                analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.MessageOpens.toString()))
                MainActivity.start(
                    applicationContext,
                    MainActivity.getEmailTrackingIntent(
                        context = applicationContext,
                        messageId = messageIdEvent
                    )
                )
            } else if (!eventType.isNullOrEmpty() && eventType != "null" &&
                !eventId.isNullOrEmpty() && eventId != "null"
            ) {
                // Type and id must both be present; a type without an id falls through to the
                // plain main screen. The response id may still be null and is passed on as is.
                handleNotificationType(
                    applicationContext,
                    analyticsSender,
                    eventType,
                    eventId,
                    responseId
                )
            } else {
                // No usable field, so the app opens without a target and no analytics event is
                // recorded.
                MainActivity.start(applicationContext)
            }
        } catch (t: Throwable) {
            // Parse failures or errors from the start calls land here, so a failed route still
            // opens the main screen.
            MainActivity.start(applicationContext)
        }
    }
}

/**
 * Maps the event type to a destination and analytics type; eventId is read as a webform, contact
 * or message-activity id depending on the branch.
 */
private fun handleNotificationType(
    applicationContext: Context,
    analyticsSender: AnalyticsSender,
    eventType: String,
    eventId: String,
    responseId: String?
) {
    when (eventType) {
        TYPE_RESPONSE -> {
            analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.NewResponse.toString()))
            MainActivity.start(
                applicationContext,
                MainActivity.getWebformIntent(
                    context = applicationContext,
                    webformId = eventId,
                    responseId = responseId
                )
            )
        }

        // Opens the same webform screen as the response case but is recorded as ResponseAssignee
        // instead of NewResponse.
        TYPE_WEBFORM -> {
            analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.ResponseAssignee.toString()))
            MainActivity.start(
                applicationContext,
                MainActivity.getWebformIntent(
                    context = applicationContext,
                    webformId = eventId,
                    responseId = responseId
                )
            )
        }

        TYPE_CONTACT -> {
            analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.Contact.toString()))
            MainActivity.start(
                applicationContext,
                MainActivity.getContactIntent(
                    context = applicationContext,
                    contactId = eventId
                )
            )
        }

        TYPE_MESSAGE -> {
            analyticsSender.trackEvent(AnalyticsEvent.OpenedNotification(NotificationType.MessageOpens.toString()))
            MainActivity.start(
                applicationContext,
                MainActivity.getActivityIntent(
                    context = applicationContext,
                    activityType = ActivityType.Message,
                    activityId = eventId,
                    notificationType = NotificationType.MessageOpens
                )
            )
        }

        else -> {
            // The match is exact, so unknown types, including a different letter case, open the
            // main screen with no analytics event.
            MainActivity.start(applicationContext)
        }
    }
}

private const val TYPE_RESPONSE = "response"
private const val TYPE_WEBFORM = "webform"
private const val TYPE_CONTACT = "contact"
private const val TYPE_MESSAGE = "message"
