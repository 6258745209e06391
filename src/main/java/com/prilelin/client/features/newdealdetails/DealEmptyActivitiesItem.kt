/*
 * Adapter item that carries just a nullable deal and no activity list.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealEntity

data class DealEmptyActivitiesItem(
    val deal: NewDealEntity?
) : HeterogeneousAdapter.Item
