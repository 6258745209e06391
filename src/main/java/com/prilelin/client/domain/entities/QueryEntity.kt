/*
 * Record type plus lists of fields keyed by string, from record_type and fields.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class QueryEntity(
        @SerializedName("record_type") val recordType: String,
        @SerializedName("fields") val fields: Map<String, List<FieldEntity>>)
