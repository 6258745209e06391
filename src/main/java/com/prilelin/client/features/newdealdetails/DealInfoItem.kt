/*
 * Adapter item pairing a nullable deal with a Float stage progress value; no range is checked
 * here.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealEntity

data class DealInfoItem(
    val deal: NewDealEntity?,
    val stageProgress: Float
) : HeterogeneousAdapter.Item
