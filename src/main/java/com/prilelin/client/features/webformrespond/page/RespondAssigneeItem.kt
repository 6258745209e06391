/*
 * Holds the user for one assignee row; a null user renders as unassigned.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.UserEntity

data class RespondAssigneeItem(
        val user: UserEntity?
) : HeterogeneousAdapter.Item
