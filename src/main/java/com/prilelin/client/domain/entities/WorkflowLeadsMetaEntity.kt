/*
 * Paging metadata for a leads response, mapped by Gson: the next page link and the total and new
 * lead counts.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WorkflowLeadsMetaEntity(@SerializedName("next_page_url") val nextPageUrl: String,
                                   @SerializedName("total_leads_count") val totalLeadsCount: Int,
                                   @SerializedName("total_new_count") val totalNewCount: Int)
