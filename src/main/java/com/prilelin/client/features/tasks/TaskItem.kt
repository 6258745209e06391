/*
 * List row wrapping one task entity; the completedScreenType flag defaults to false when not
 * given.
 */
package com.prilelin.client.features.tasks

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.TaskEntity

data class TaskItem(
    override val id: String,
    val task: TaskEntity,
    val completedScreenType: Boolean = false
) : StickyHeaderHeterogeneousAdapter.Item
