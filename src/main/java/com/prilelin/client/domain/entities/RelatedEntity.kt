/*
 * Gson fills these three lists of related contacts, deals and new deals, and Kotlin types none of
 * them as nullable.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class RelatedEntity(
        @SerializedName("contacts")
        val contacts: List<RelatedContactEntity>,
        @SerializedName("deals")
        val deals: List<DealEntity>,
        @SerializedName("new_deals")
        val newDeals: List<NewDealEntity>
)
