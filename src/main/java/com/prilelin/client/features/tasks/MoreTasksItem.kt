/*
 * List row tied to one task group, holding a count of that group's items which are left invisible.
 */
package com.prilelin.client.features.tasks

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.entities.TaskGroupType

data class MoreTasksItem(
    override val id: String,
    val groupType: TaskGroupType,
    val invisibleItemCount: Int
) : StickyHeaderHeterogeneousAdapter.Item
