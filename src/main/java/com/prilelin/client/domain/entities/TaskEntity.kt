/*
 * Models a task read by Gson: annotated fields take snake_case JSON keys, others their own names,
 * and TagsDeserializer parses tags; dates stay raw strings.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.TagsDeserializer

data class TaskEntity(
    val id: String,
    val subject: String,
    val notes: String?,
    val starred: Boolean,
    val completed: Boolean,
    val created: String,
    val owner: UserEntity,
    val related: RelatedEntity,
    val comments: List<CommentEntity>,
    @SerializedName("owner_id")
    val ownerId: String,
    @SerializedName("completed_time")
    val completedTime: String?,
    @SerializedName("due_date")
    val dueDate: String?,
    @SerializedName("is_important")
    val isImportant: Boolean,
    @SerializedName("assigned_to")
    val assignedTo: UserEntity,
    @JsonAdapter(TagsDeserializer::class)
    val tags: List<TagEntity>
) {
    /**
     * Has no backing field, so Gson skips it; id "7" gives the Task type's text, a pipe, then 7.
     */
    val activityId: String
        get() = "${ActivityType.Task}|$id"
}
