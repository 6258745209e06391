/*
 * Request body for a duplicate search, sending lists of FieldEntity grouped by string key together
 * with the record type under record_type.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.FieldEntity

data class FindContactDuplicatesRequest(
        @SerializedName("fields")
        val fields: Map<String, List<FieldEntity>>,
        @SerializedName("record_type")
        val recordType: ContactType
)
