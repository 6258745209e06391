package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * One value of a deal field, sent in the fields_values map under the field's id.
 */
data class DealFieldValueEntity(
    @SerializedName("value")
    val value: String
)
