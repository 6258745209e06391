/*
 * Models the launch reasons the app recognises and turns an incoming Intent into one of them.
 * getAppBundleFromIntent runs a fixed series of checks: shared text or stream, then activity,
 * agenda, email, tracking, contact and webform extras. Each match overwrites the previous result,
 * so the last matching check wins. With no intent or no recognised data, the result is
 * EmptyBundle.
 */
package com.prilelin.client.main

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri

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

    data class MessageTrackingBundle(
        val trackedId: String,
        val messageId: String?,
        val subject: String
    ) : AppBundle()

    data class VCardBundle(
        val uri: String
    ) : AppBundle()

    data class WebformBundle(
        val webformId: String,
        val responseId: String?
    ) : AppBundle()

    data object EmptyBundle : AppBundle()
}

fun getAppBundleFromIntent(intent: Intent?): AppBundle {
    // Starts as EmptyBundle and is replaced by each later match, so webform extras outrank
    // contact, tracking, email, agenda, activity and shared data, in that order.
    var bundle: AppBundle = AppBundle.EmptyBundle
    val type = intent?.action
    if (type != null) {
        if (intent.action == Intent.ACTION_SEND) {
            val clipData = intent.clipData
            if (clipData != null && clipData.itemCount > 0 && clipData.description.hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN
                )
            ) {
                var item = clipData.getItemAt(0).text.toString()
                val uri: Uri = item.toUri()
                val pathSegments: List<String> = uri.pathSegments
                val firstPath: String? = pathSegments.firstOrNull()
                // Reduction depends on the first path segment; text that parses to no path
                // segments is kept whole.
                if (firstPath != null) {
                    // Known profile paths keep the shared link as is; others are reduced
                    item = when (firstPath) {
                        "people",
                        "photos",
                        "profile",
                        "p",
                        "tv",
                        "add",
                        "user",
                        "share",
                        "channel" -> {
                            item
                        }

                        "in",
                        "posts",
                        "company" -> {
                            // Keeps scheme, host and the full path but drops any query and
                            // fragment, so a link with path /in/name and a query keeps only
                            // /in/name.
                            uri.scheme + "://" + uri.host + uri.path
                        }

                        else -> {
                            // Keeps only the first segment, so a path /a/b/c becomes /a;
                            // firstOrNull is non-null here because firstPath was.
                            uri.scheme + "://" + uri.host + "/" + pathSegments.firstOrNull()
                                .toString()
                        }
                    }
                }
                // The greedy group spans from the first to the last double quote, so the text a
                // "xy" b yields xy; an empty or missing match leaves the link text as the value.
                val profileId = "\"(.+)\"".toRegex().find(item)
                    ?.groupValues?.getOrNull(1)?.takeIf { it.isNotEmpty() }
                bundle = AppBundle.LiveProfileBundle(profileId ?: item)
            }
            // A stream extra replaces any shared-link result; a non-Uri value under EXTRA_STREAM
            // throws ClassCastException.
            val extras = intent.extras
            if (extras != null) {
                val bundledUri =
                    extras[Intent.EXTRA_STREAM]?.let { (it as Uri).toString() }
                if (bundledUri != null) {
                    bundle = AppBundle.VCardBundle(bundledUri)
                }
            }
        }
    }

    val activityId = intent?.getStringExtra("extras:activity_id")?.takeIf { it.isNotEmpty() }
    if (activityId != null) {
        // The int extras are used as ordinal indexes into entries; a missing activity type gives
        // the first entry, and any value outside the range throws IndexOutOfBoundsException.
        val activityType =
            ActivityType.entries[intent?.getIntExtra("extras:activity_type", 0) ?: 0]
        val notificationType =
            NotificationType.entries[intent?.getIntExtra(
                "extras:notification_type",
                NotificationType.Other.ordinal
            ) ?: NotificationType.Other.ordinal]
        bundle = AppBundle.ActivityBundle(
            activityId = activityId,
            activityType = activityType,
            notificationType = notificationType
        )
    }

    // The notification type is read again whether or not an activity id exists; only AllDay yields
    // an AgendaBundle, which replaces an ActivityBundle.
    if (intent != null) {
        val notificationType =
            NotificationType.entries[intent.getIntExtra(
                "extras:notification_type",
                NotificationType.Other.ordinal
            )]
        if (notificationType == NotificationType.AllDay) {
            bundle = AppBundle.AgendaBundle(notificationType)
        }
    }

    val emailMessageId =
        intent?.getStringExtra("extras:message_id")?.takeIf { it.isNotEmpty() }
    if (emailMessageId != null) {
        bundle = AppBundle.EmailTrackingBundle(emailMessageId)
    }

    val trackingId =
        intent?.getStringExtra("extras:tracked_id")?.takeIf { it.isNotEmpty() }
    if (trackingId != null) {
        // Replaces an EmailTrackingBundle built from the same message_id; message_id is passed
        // unfiltered, so it may be null or empty, and a missing subject becomes an empty string.
        bundle = AppBundle.MessageTrackingBundle(
            trackingId,
            intent?.getStringExtra("extras:message_id"),
            intent?.getStringExtra("extras:subject") ?: ""
        )
    }

    val contactId =
        intent?.getStringExtra("extras:contact_id")?.takeIf { it.isNotEmpty() }
    if (contactId != null) {
        bundle = AppBundle.ContactBundle(contactId)
    }

    val webformId =
        intent?.getStringExtra("extras:webform_id")?.takeIf { it.isNotEmpty() }
    if (webformId != null) {
        // response_id is optional and passed unfiltered.
        bundle = AppBundle.WebformBundle(webformId, intent?.getStringExtra("extras:response_id"))
    }
    return bundle
}
