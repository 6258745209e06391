/*
 * Adapter row holding a nullable contact, a list of pending deal proceedings and a list of deal
 * pipeline fields; only the contact may be null.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.ProceedingEntity

class ContactTopFieldsItem(
    val contact: ContactEntity?,
    val pendingDeals: List<ProceedingEntity>,
    val dealFields: List<NewDealPipelineFieldEntity>
) : HeterogeneousAdapter.Item
