/*
 * Holds a web form's notification channel IDs and derives whether mobile notifications are on.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WebformNotificationSettingsEntity(
    /**
     * Identifiers of the channels used for notifications
     */
    @SerializedName("channel_ids") val channelIds: List<String> = emptyList(),
) {

    /**
     * Uses an exact match on "mobile", so the default empty list gives false.
     */
    val mobileSubscriptionEnabled: Boolean
        get() = channelIds.contains(MOBILE_CHANNEL_ID)

    companion object {
        const val MOBILE_CHANNEL_ID = "mobile"
    }
}
