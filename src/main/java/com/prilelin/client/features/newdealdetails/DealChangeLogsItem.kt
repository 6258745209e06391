/*
 * Bundles a deal, which may be null, with its change-log entries and a user list as one
 * heterogeneous adapter item.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * The deal may be null, but both lists are non-null and can at most be empty.
 */
data class DealChangeLogsItem(
    val deal: NewDealEntity?,
    val changeLogs: List<ChangeLogEntity>,
    val users: List<UserEntity>
) : HeterogeneousAdapter.Item
