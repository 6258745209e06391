/*
 * Gson model of the details payload of an email-tracking notification; every field is nullable.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * The date comes from opened_when or clicked_when, so one field serves both opened and clicked
 * events.
 */
data class NotificationDetailsEntity(
    @SerializedName("opened_when", alternate = ["clicked_when"])
    val date: String?,
    @SerializedName("message_id")
    val messageId: String?,
    @SerializedName("thread_id")
    val threadId: String?,
    @SerializedName("contact_info")
    val contact: RelatedContactEntity?,
    @SerializedName("client_info")
    val client: EmailTrackingClient?,
    @SerializedName("human_readable_location")
    val location: String?,
    @SerializedName("text")
    val linkText: String?,
    @SerializedName("url")
    val link: String?,
    @SerializedName("sent_summary")
    val summary: NotificationSummaryEntity?
) {
    /**
     * Gives an empty string when summary is null, so callers never see null here.
     */
    val subject: String
        get() = summary?.subject ?: ""
}
