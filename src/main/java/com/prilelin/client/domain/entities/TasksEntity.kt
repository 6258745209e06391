/*
 * Holds a list of tasks together with its meta value.
 */
package com.prilelin.client.domain.entities

data class TasksEntity(
    val meta: MetaEntity,
    val tasks: List<TaskEntity>
)
