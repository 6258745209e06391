/*
 * Holds an optional contact, deal and activity type together as one value; any may be null.
 */
package com.prilelin.client.features.interactions.page

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity

data class InteractionsBundle(
    val contact: ContactEntity?,
    val deal: NewDealEntity?,
    val activityType: ActivityType?
)
