package com.prilelin.client.main

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType

/**
 * Sealed, so a when over AppBundle is exhaustive without an else branch.
 */
sealed class AppBundle {

    data class ActivityBundle(
        val activityId: String,
        val activityType: ActivityType,
        val notificationType: NotificationType
    ) : AppBundle()

    data class AgendaBundle(
        val notificationType: NotificationType
    ) : AppBundle()

    data class ContactBundle(
        val contactId: String
    ) : AppBundle()

    data class EmailTrackingBundle(
        val messageId: String
    ) : AppBundle()

    data class LiveProfileBundle(
        val url: String
    ) : AppBundle()

    /**
     * messageId may be null here, unlike EmailTrackingBundle, where it is required.
     */
    data class MessageTrackingBundle(
        val trackedId: String,
        val messageId: String?,
        val subject: String
    ) : AppBundle()

    data class VCardBundle(
        val uri: String
    ) : AppBundle()

    /**
     * responseId is optional, so a bundle may hold only the webform.
     */
    data class WebformBundle(
        val webformId: String,
        val responseId: String?
    ) : AppBundle()

    /**
     * data object, so equality and toString come without fields.
     */
    data object EmptyBundle : AppBundle()
}
