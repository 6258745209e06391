/*
 * Pairs a criteria type with its value, read from the criteria_type and value JSON keys.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageMuteCriteriaEntity(
    @SerializedName("criteria_type")
    val criteriaType: String,
    @SerializedName("value")
    val value: String,
)
