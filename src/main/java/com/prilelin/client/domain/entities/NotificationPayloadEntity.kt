/*
 * Gson-mapped notification payload with optional message details and optional redirect data;
 * either may be null.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NotificationPayloadEntity(
    @SerializedName("details")
    val details: MessagePayloadEntity?,
    @SerializedName("redirect_data")
    val redirectData: RedirectPayloadEntity?
)
