/*
 * Room entity for the tasks_filter table that converts to and from the domain TasksFilterEntity.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prilelin.client.domain.entities.TasksFilterEntity

@Entity(tableName = "tasks_filter")
data class TasksFilterDBEntity(
        @PrimaryKey
        val id: String = "id_tasks_filter",
        val assignedTo: String,
        val taggedWith: List<String>) {

    /**
     * Leaves id at its default, so every filter built from a domain entity shares one primary key
     * and a replacing insert keeps a single row.
     */
    constructor(entity: TasksFilterEntity) : this(
            assignedTo = entity.assignedTo,
            taggedWith = entity.taggedWith)

    val entity: TasksFilterEntity get() = TasksFilterEntity(
            assignedTo = assignedTo,
            taggedWith = taggedWith)
}
