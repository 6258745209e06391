/*
 * Holds one mute period's criteria list, a nullable period string and a required tracked id.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageMutePeriodEntity(
    @SerializedName("criteria")
    val criteria: List<MessageMuteCriteriaEntity>,
    @SerializedName("period")
    val period: String?,
    @SerializedName("tracked_id")
    val trackedId: String,
)
