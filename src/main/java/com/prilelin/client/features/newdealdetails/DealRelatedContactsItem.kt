/*
 * Adapter item carrying just a nullable deal, with the same field as DealTagsItem.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.NewDealEntity

data class DealRelatedContactsItem(
    val deal: NewDealEntity?
) : HeterogeneousAdapter.Item
