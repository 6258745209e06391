/*
 * Holds a task filter's assignee and tag list, parcelable between Android components.
 */
package com.prilelin.client.common.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TasksFilterEntity(val assignedTo: String, val taggedWith: List<String>) : Parcelable
