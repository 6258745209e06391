/*
 * Gson model of one notification, with helpers that classify it by its raw type string and pull
 * out a tracked id.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NotificationEntity(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("timestamp")
    val timestamp: String,
    @SerializedName("is_read")
    val isRead: Boolean,
    @SerializedName("details")
    val details: NotificationDetailsEntity,
    @SerializedName("mute_criteria")
    val muteCriteria: List<NotificationMuteCriteriaEntity>?
) {
    /**
     * These checks compare exact strings, so any other type makes both false.
     */
    val isMessageOpenedType: Boolean
        get() = type == "message_opened"

    val isLinkClickedType: Boolean
        get() = type == "link_clicked"

    /**
     * Reads the value of the first criterion in the first mute entry. A null or empty list at
     * either level gives null.
     */
    val trackedId: String?
        get() = muteCriteria?.firstOrNull()?.criteria?.firstOrNull()?.value
}
