/*
 * Holds the body Gson writes for a contact, with its fields grouped in lists under string keys and
 * tagged with a record type.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.FieldEntity

/**
 * When not given, id defaults to "new" and fileIds stays null.
 */
data class CreateContactRequest(
    @SerializedName("id") val id: String = "new",
    @SerializedName("fields") val fields: Map<String, List<FieldEntity>>,
    @SerializedName("record_type") val recordType: ContactType,
    @SerializedName("file_ids") val fileIds: List<String>? = null
)
