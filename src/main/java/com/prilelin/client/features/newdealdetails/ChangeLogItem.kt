/*
 * Wraps one change-log entry with a user list as a single item for the heterogeneous adapter.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * Data class equality compares the entry and the whole user list.
 */
data class ChangeLogItem(
    // not nil
    val changeLog: ChangeLogEntity,
    val users: List<UserEntity>
) : HeterogeneousAdapter.Item
