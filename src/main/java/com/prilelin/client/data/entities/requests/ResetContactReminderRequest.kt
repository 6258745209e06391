/*
 * Request with an id, an integer period and a manualTouch string sent as manual_touch.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ResetContactReminderRequest(
    val id: String,
    val period: Int,

    @SerializedName("manual_touch")
    val manualTouch: String
)
