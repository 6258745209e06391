/*
 * Holds the paging and count metadata that comes with a deal list response; each field is nullable
 * when its key is missing.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class DealMetaEntity(
    @SerializedName("next_page_url") val nextPageUrl: String?,
    @SerializedName("total_new_count") val totalNewCount: Int?,
    @SerializedName("total_deals_count") val totalDealsCount: Int?
)
