/*
 * Gson request body for updating a task: subject, completion state and time, related data, tags,
 * notes, due date, importance and assignee.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * Only notes, completedTime and dueDate carry SerializeNull; assignedTo, also nullable, does not,
 * and tags defaults to an empty list.
 */
data class UpdateTaskRequest(
    val id: String,
    val subject: String,
    val completed: Boolean,
    val related: RelatedDataRequest,
    val tags: List<String>              = listOf(),
    @SerializeNull
    val notes: String?                  = null,
    @SerializeNull
    @SerializedName("completed_time")
    val completedTime: String?          = null,
    @SerializeNull
    @SerializedName("due_date")
    val dueDate: String?                = null,
    @SerializedName("is_important")
    val isImportant: Boolean,
    @SerializedName("assigned_to")
    val assignedTo: String?             = null
)
