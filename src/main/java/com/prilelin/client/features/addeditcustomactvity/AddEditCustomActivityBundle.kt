/*
 * Holds the arguments the add/edit custom activity screen starts with: optional activity, type and
 * date, due date kind, prefilled contacts and deals, the completed flag and backToDetails.
 */
package com.prilelin.client.features.addeditcustomactvity

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

data class AddEditCustomActivityBundle(
    val activityId: String?,
    val typeId: String?,
    val date: String?,
    val dueDateType: DueDateType,
    val contacts: List<RelatedContactEntity>,
    val deals: List<DealEntity>,
    val newDeals: List<NewDealEntity>,
    val isCompleted: Boolean,
    val backToDetails: Boolean
)
