/*
 * Request body pairing a record type string with FieldEntity lists keyed by string, for a live
 * profile summary.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.FieldEntity

data class LiveProfileSummaryRequest(
        @SerializedName("record_type")
        val type: String,
        @SerializedName("fields")
        val fields: Map<String, List<FieldEntity>>
)
