/*
 * Holds the arguments for opening the add/edit event screen: an optional activity id and date, the
 * linked contacts, existing and new deals, and a backToDetails flag.
 */
package com.prilelin.client.features.addeditevent

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

data class AddEditEventBundle(val activityId: String?,
                         val date: String?,
                         val contacts: List<RelatedContactEntity>,
                         val deals: List<DealEntity>,
                         val newDeals: List<NewDealEntity>,
                         val backToDetails: Boolean)
