package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * One mute criterion of a notification; NotificationEntity.trackedId reads its value.
 */
data class CriteriaEntity(
    @SerializedName("criteria_type")
    val criteriaType: String,
    @SerializedName("value")
    val value: String?,
)
