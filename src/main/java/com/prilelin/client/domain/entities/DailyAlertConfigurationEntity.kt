/*
 * Holds an alert time and a list of workday numbers, both read by Gson from JSON.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class DailyAlertConfigurationEntity(
    @SerializedName("alert_at") val alertAt: String,
    @SerializedName("workdays") val workdays: List<Int>
)
