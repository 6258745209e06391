/*
 * Request body for creating a task; Gson writes annotated properties under their snake_case keys
 * and the rest under their Kotlin names.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * subject, related, assignedTo and isImportant have no defaults, so every caller must pass them.
 */
data class CreateTaskRequest(
    val subject: String,
    val notes: String? = null,
    val completed: Boolean = false,
    val related: RelatedDataRequest,
    val tags: List<String> = listOf(),
    @SerializedName("completed_time") val completedTime: String? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("assigned_to") val assignedTo: String,
    @SerializedName("is_important") val isImportant: Boolean
)
