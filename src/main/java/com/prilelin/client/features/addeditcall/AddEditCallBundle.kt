/*
 * Groups the screen's input values into one immutable value, so AddEditCallFragment can hand them
 * to its bindings as a single injection parameter.
 */
package com.prilelin.client.features.addeditcall

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

data class AddEditCallBundle(
    val activityId: String?,
    val date: String?,
    val contacts: List<RelatedContactEntity>,
    val deals: List<DealEntity>,
    val newDeals: List<NewDealEntity>,
    val phoneNumber: String?,
    val backToDetails: Boolean
)
