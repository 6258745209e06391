/*
 * Gson body holding new deal field values under fields_values, each string key mapping to a value
 * list.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.DealFieldValueEntity

data class UpdateNewDealFieldsRequest(
    @SerializedName("fields_values")
    val fields: Map<String, List<DealFieldValueEntity>>
)
