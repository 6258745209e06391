/*
 * Adapter item carrying just a nullable deal, the same shape as DealRelatedContactsItem but a
 * distinct class.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealEntity

data class DealTagsItem(
    val deal: NewDealEntity?
) : HeterogeneousAdapter.Item
