/*
 * Pairs a list of pipeline field entities with a user list as one heterogeneous adapter item;
 * unlike the other items here, it holds no deal.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.UserEntity

data class DealFieldsItem(
    val dataFields: List<NewDealPipelineFieldEntity>,
    val users: List<UserEntity>
) : HeterogeneousAdapter.Item
