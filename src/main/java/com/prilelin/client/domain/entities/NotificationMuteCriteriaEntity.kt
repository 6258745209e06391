/*
 * Gson model of one mute rule: a type string and the criteria it applies to.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NotificationMuteCriteriaEntity(
    @SerializedName("mute_type")
    val type: String,
    @SerializedName("criteria")
    val criteria: List<CriteriaEntity>,
)
