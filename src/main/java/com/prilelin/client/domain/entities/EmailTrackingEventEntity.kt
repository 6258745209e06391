package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Describes one tracked email event as read by Gson: when it happened, who acted, the subject,
 * which message and thread it belongs to, the reader's client and location, and any clicked link.
 * The JSON keys contact_info, human_readable_location, message_id, thread_id and tracked_id are
 * renamed to shorter property names.
 */
data class EmailTrackingEventEntity(val date: String,
                                    val who: String,
                                    val subject: String,
                                    val type: String,
                                    val client: EmailTrackingClient,
                                    val details: EmailTrackingLinkDetails,
                                    @SerializedName("contact_info")
                                    val contact: RelatedContactEntity?,
                                    @SerializedName("human_readable_location")
                                    val location: String?,
                                    @SerializedName("message_id")
                                    val messageId: String?,
                                    @SerializedName("thread_id")
                                    val threadId: String?,
                                    @SerializedName("tracked_id")
                                    val trackedId: String)
{

    /**
     * Exact, case-sensitive comparison of the raw type string, so "Open" gives false.
     */
    fun isOpenEventType(): Boolean = type == "open"

    /**
     * Only "clicks" matches, so no event can pass both this check and isOpenEventType.
     */
    fun isClicksEventType(): Boolean = type == "clicks"
}
