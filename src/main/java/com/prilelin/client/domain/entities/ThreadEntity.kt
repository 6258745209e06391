/*
 * Describes one message thread as parsed by Gson, with snake_case JSON keys mapped to camelCase
 * properties through @SerializedName; each thread carries its latest message summary and its full
 * participant list, and only subject is declared nullable.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ThreadEntity(
    val source: String,
    val subject: String?,
    val summary: String,
    @SerializedName("thread_id") val threadId: String,
    @SerializedName("has_attachments") val hasAttachments: Boolean,
    @SerializedName("is_private") val isPrivate: Boolean,
    @SerializedName("is_read") val isRead: Boolean,
    @SerializedName("is_starred") val isStarred: Boolean,
    @SerializedName("messages_count") val messagesCount: Int,
    @SerializedName("last_message_summary") val lastMessageSummary: MessageSummaryEntity,
    @SerializedName("all_participants") val allParticipants: List<ParticipantEntity>
)
