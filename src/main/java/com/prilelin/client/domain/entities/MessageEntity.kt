/*
 * Holds one message as Gson reads it, with snake_case JSON keys mapped to camelCase fields by
 * SerializedName. Read and starred state come from the flags list, and removability from the
 * allowed actions list, by matching the string constants in the companion object.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageEntity(
    val sender: ParticipantEntity,
    val receivers: List<ParticipantEntity>,
    val attachments: List<AttachmentEntity>,
    val timestamp: String,
    val body: String,
    val source: String,
    val subject: String?,
    val summary: String,
    val type: String,
    val ccs: List<ParticipantEntity>,
    val flags: List<String>,
    val folders: List<String>,
    @SerializedName("message_id")
    val messageId: String,
    @SerializedName("thread_id")
    val threadId: String,
    @SerializedName("tracked_id")
    val trackedId: String?,
    @SerializedName("mute_info")
    val muteInfo: MessageMuteInfoEntity?,
    @SerializedName("allowed_actions")
    val allowedActions: List<String>
) {
    val isRead: Boolean
        get() = flags.contains(FLAG_IS_READ)

    val isStarred: Boolean
        get() = flags.contains(FLAG_IS_STARRED)

    /**
     * True when either removal action is allowed: allowedActions ["trash"] gives true, and an
     * empty list gives false.
     */
    val canRemove: Boolean
        get() = allowedActions.contains(ACTION_DELETE) || allowedActions.contains(ACTION_TRASH)

    companion object {
        const val FLAG_IS_READ = "is_read"
        const val FLAG_IS_STARRED = "is_starred"
        const val ACTION_DELETE = "delete"
        const val ACTION_TRASH = "trash"
    }
}
