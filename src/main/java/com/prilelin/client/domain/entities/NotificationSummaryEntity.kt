/*
 * Gson-mapped notification summary that carries only an optional subject string.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NotificationSummaryEntity(
    @SerializedName("subject")
    val subject: String?
)
