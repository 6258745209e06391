/*
 * Sticky header row for one task group, carrying its id and group type.
 */
package com.prilelin.client.features.tasks

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderItem
import com.prilelin.client.domain.entities.TaskGroupType

data class HeaderGroupItem(
    override val id: String,
    val groupType: TaskGroupType
) : StickyHeaderItem
